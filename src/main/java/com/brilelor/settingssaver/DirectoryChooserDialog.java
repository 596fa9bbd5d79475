/*
 * Browses folders in one AlertDialog whose list and adapter are built once by chooseDirectory.
 * Each tap changes mDir and calls update, which refills the adapter with mDir's sub-folders and
 * sets the dialog's title to the new path. OK passes mDir's absolute path, as it stands at that
 * moment, to the listener.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the sub-folders of a folder: a tap enters one, ".." goes up, OK hands the folder shown to
 * the listener.
 */
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * The first row whenever the folder has a parent; tapping it goes up rather than into a
     * sub-folder of that name.
     */
    private static final String PARENT = "..";

    private final Context mContext;
    private final ChosenDirectoryListener mListener;
    private File mDir;
    private ArrayAdapter<String> mAdapter;
    private AlertDialog mDialog;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Opens the dialog on dir, or on the "sdCard" storage when dir is empty.
     */
    public void chooseDirectory(String dir) {
        // An empty string opens on the primary external storage; dir must not be null, since
        // equals is called on it.
        mDir = dir.equals("") ? ExternalStorage.getAllStorageLocations().get("sdCard") : new File(dir);
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(mContext);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mAdapter.getItem(position);
                // getParentFile is null at the root, and the tap is then ignored; any other name
                // is taken as a sub-folder of mDir.
                File next = name.equals(PARENT) ? mDir.getParentFile() : new File(mDir, name);
                if (next != null) {
                    mDir = next;
                    update();
                }
            }
        });
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(mDir.getAbsolutePath())
                .setView(list)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onChosenDir(mDir.getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        // update has to run after mDialog is built, because it sets the dialog's title.
        update();
        mDialog.show();
    }

    private void update() {
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null when the folder can't be read; the list then holds only ".." if
        // there is a parent.
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        // Sorted before ".." is inserted, so that row stays at the top; e.g. "music", "DCIM",
        // "alarms" become "..", "alarms", "DCIM", "music".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (mDir.getParentFile() != null) {
            names.add(0, PARENT);
        }
        mAdapter.clear();
        mAdapter.addAll(names);
        mDialog.setTitle(mDir.getAbsolutePath());
    }
}
