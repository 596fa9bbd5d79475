/*
 * Lists the backup folders as a checkable list, deletes the checked folders on a background task
 * and offers to share a folder on long press. onCreate applies the stored theme, builds the
 * progress dialog and calls getDir, which fills fileList with the sorted subfolder names of the
 * listed folder and records that folder in listedDir. The button starts Asyncdeletefiles, which
 * shows the dialog, deletes each checked name under listedDir, then reports, clears the checks and
 * calls getDir again. Checked positions index into fileList, so the adapter must not change while
 * a task runs.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brilelor.settingssaver.Exception.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class BackupManager extends ListActivity {

    private ListView list;
    private ProgressDialog deleteDialog;
    /**
     * The activity itself, set in onCreate before getDir first needs it for the adapter.
     */
    private Context mContext;
    /**
     * Sorted folder names shown in the list; getDir replaces it on each refresh.
     */
    private ArrayAdapter<String> fileList;
    private android.content.res.Resources resources;
    /**
     * Home directory with a trailing separator, the base that getDir appends "/Backups" to.
     */
    private String homedir;
    /**
     * Holds "/" plus the last checked name a delete task handled; null until a task has run.
     */
    private String inputFile;
    // the folder that getDir listed, which deleting and sharing use
    private String listedDir;
    private android.content.SharedPreferences preferences;

    /*set theme*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed first so that failures later in onCreate also reach the handler, for every
        // thread of the process.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(Global_vars.prefsName, Context.MODE_MULTI_PROCESS);
        int themeVal = preferences.getInt(Global_vars.prefsTheme, 0);

        // The theme must be set before setContentView inflates the layout; values other than 0, 1
        // or 2 keep the theme the activity already has.
        switch (themeVal){
            case 0:
                this.setTheme(R.style.AppTheme);
                break;
            case 1:
                this.setTheme(R.style.AppThemeDark);
                break;
            case 2:
                this.setTheme(R.style.AppThemeWallpaper);
                break;
        }
        setContentView(R.layout.list_backups);
        mContext = this;
        // For example, home "/sd/app" gives "/sd/app/", so getDir checks "/sd/app//Backups", which
        // File collapses to "/sd/app/Backups".
        homedir = new Global_vars(mContext).getHomeDir() + File.separator;

        resources = getResources();

        // Built once and reused by every delete task; not cancelable, so the list can't be touched
        // until onPostExecute dismisses it.
        deleteDialog = new ProgressDialog(mContext);
        deleteDialog.setTitle(getResources().getString(R.string.delete));
        deleteDialog.setMessage(getResources().getString(R.string.wait));
        deleteDialog.setCancelable(false);
        deleteDialog.setCanceledOnTouchOutside(false);
        getDir(homedir);
        Button button = (Button)findViewById(R.id.button);
        // Dark and wallpaper themes get white button text.
        if (themeVal == 1 || themeVal == 2){
            button.setTextColor(Color.parseColor("#FFFFFF"));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Positions map to booleans; a position stays in the array with false after it is
                // unchecked.
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                ArrayList<String> selectedItems = new ArrayList<String>();

                if (checked != null) {
                    int size = checked.size(); // number of name-value pairs in the array
                    for (int i = 0; i < size; i++) {
                        int key = checked.keyAt(i);

                        boolean value = checked.valueAt(i);

                        // Skipping false entries keeps unchecked positions out of the count.
                        if (value)
                            selectedItems.add(fileList.getItem(key));

                    }
                }

                // The names collected here only decide whether to show the toast; the task gathers
                // its own list from the same checked positions.
                if (selectedItems.size()<1) {
                    Toast.makeText(mContext, resources.getString(R.string.no_items), Toast.LENGTH_LONG).show();
                } else {
                    new Asyncdeletefiles().execute();
                    }
            }
        });

        list = getListView();
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Names are folder names, so the File passed on is a folder inside listedDir,
                // whether that is Backups or the home fallback.
                shareBackup(new File(listedDir + File.separator + getListAdapter().getItem(position).toString()));
                return false;
            }
        });
        preferences = getSharedPreferences(Global_vars.prefsName, Context.MODE_MULTI_PROCESS);

    }

    public void getDir(String dirPath){
        ArrayList<String> item = new ArrayList<String>();

        // Falls back to homedir, not dirPath, when no Backups folder exists.
        File f = new File(dirPath + "/Backups");
        if(!f.exists()) {
            f = new File(homedir);

        }
        listedDir = f.getPath();
        // listFiles gives null if the path is not a readable folder, which leaves the list empty.
        File[] files = f.listFiles();

        if(files != null) {
            for(File file : files) {
                // Only subfolders are listed; plain files in the folder are left out.
                if(file.isDirectory() == true){
                    item.add(file.getName());
                }
            }
        }
        fileList = new ArrayAdapter<String> (mContext,
                android.R.layout.simple_list_item_multiple_choice , item);

        // Case-insensitive order, so "beta" and "Alpha" show as "Alpha", "beta".
        fileList.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        setListAdapter(fileList);


    }

    private void shareBackup(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.share_file),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("application/octet-stream");
                                // Uri.fromFile yields a file: URI for the receiving app to open.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file)));
                            }
                        })
                .setNegativeButton(getString(R.string.btn_cancel),null)
                .setMessage(getString(R.string.share_this_file))
                .setTitle(getString(R.string.share_file));
        builder.show();

    }

    /**
     * Deletes every checked folder in the folder that getDir listed. The checked positions are
     * captured on the UI thread and left untouched until onPostExecute clears them.
     */
    private class Asyncdeletefiles extends AsyncTask<Void, Void, Void > {
        android.util.SparseBooleanArray checked;
        private ArrayList<String> selectedItems;
        private ArrayList<String> selectedItemsx;

        protected void onPreExecute() {
            super.onPreExecute();
            checked = getListView().getCheckedItemPositions();
            selectedItems = new ArrayList<String>();

            if (checked != null) {
                int size = checked.size(); // number of name-value pairs in the array
                for (int i = 0; i < size; i++) {
                    int key = checked.keyAt(i);
                    if (checked.valueAt(i))
                        selectedItems.add(fileList.getItem(key));

                }

            }

            for (String n : selectedItems) {
                // After the loop only the last name remains; checked "a" and "b" leave "/b".
                inputFile = "/" + n;
            }
            // Shown on the UI thread before doInBackground starts.
            deleteDialog.show();
        }
        protected Void doInBackground(Void... voids) {
            selectedItemsx = new ArrayList<String>();

            // Reads the same checked array from the worker thread, unchanged since onPreExecute.
            if (checked != null) {
                int size = checked.size(); // number of name-value pairs in the array
                for (int i = 0; i < size; i++) {
                    int key = checked.keyAt(i);

                    if (checked.valueAt(i))
                        selectedItemsx.add(fileList.getItem(key));

                }

            }
            for (String n : selectedItemsx) {
                inputFile = "/" + n;
                // For example, the listed folder "/x/Backups" and name "b1" give "/x/Backups/b1".
                deleteRecursive(new File(listedDir + inputFile));

                // Asks the media scanner to rescan the home directory after each deleted folder.
                MediaScannerConnection.scanFile(mContext,
                        new String[] { homedir }, null,
                        null);
            }
            return null;

        }

        void deleteRecursive(File fileOrDirectory) {
            // Children go first because File.delete removes a folder only when it is empty.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            // The boolean result is not used; onPostExecute judges success by whether the last
            // folder still exists.
            fileOrDirectory.delete();
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            // The checks are not cleared yet, so this yields the same selection the task deleted.
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            selectedItems = new ArrayList<String>();

            if (checked != null) {
                int size = checked.size(); // number of name-value pairs in the array
                for (int i = 0; i < size; i++) {
                    int key = checked.keyAt(i);

                    if (checked.valueAt(i))
                        selectedItems.add(fileList.getItem(key));
                }

            }

            // Only the folder in inputFile, the last one handled, is tested; if it still exists
            // the error toast is shown instead of a success one.
            File file = new File(listedDir + inputFile);
            if (file.exists()) {
                Toast.makeText(mContext, getResources().getString(R.string.error_delete), Toast.LENGTH_SHORT).show();

            } else {

                // Exactly one selection gets the singular message; any other count gets the plural
                // one.
                if (selectedItems.size()==1) {
                    Toast.makeText(mContext, getResources().getString(R.string.toast_deleted1), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.toast_deletedmulti), Toast.LENGTH_SHORT).show();
                }
            }

            MediaScannerConnection.scanFile(mContext,
                    new String[]{homedir}, null,
                    null);

            // Unchecks every row of the current adapter before getDir replaces it.
            int count = getListView().getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                getListView().setItemChecked(i, false); // Clear all ListView CheckBox selections
            }

            // Re-lists the folder so the deleted names disappear.
            getDir(homedir);


        }

    }

}
