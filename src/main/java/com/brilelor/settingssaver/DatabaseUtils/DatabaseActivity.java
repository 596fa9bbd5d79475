/*
 * Shows saved Android settings as tabs of checkable lists and writes the user's deletions back to
 * where they were read from. Below Marshmallow, onCreate opens the database through
 * DataBaseHelper, lists its tables minus three skipped names, and builds one ItemFragment tab per
 * non-empty table. On Marshmallow and later it instead parses three XML files (global, system,
 * secure) from the chosen backup folder. The fields helper, database, table and file_for_restore
 * are set in onCreate and reused by the search listener, the tab callbacks and the two background
 * tasks. removeItems rewrites each tab's data without its unchecked rows; on the database path it
 * then chains copyFromData, which copies the database file into the backup folder.
 */
package com.brilelor.settingssaver.DatabaseUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilelor.settingssaver.Exception.ExceptionHandler;
import com.brilelor.settingssaver.Global_vars;
import com.brilelor.settingssaver.R;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.stericson.roottools.RootTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DatabaseActivity extends AppCompatActivity implements ActionBar.TabListener {
    /**
     * Tables with these three names are never turned into tabs.
     */
    private static String useLessBookmarks = "bookmarks";
    private static String useLessSequence = "sqlite_sequence";
    private static String useLessMetaData = "android_metadata";
    /**
     * Returns one row per table, with the table name in column 0.
     */
    private static String tableQuery = "SELECT name FROM sqlite_master WHERE type='table'";
    /**
     * fragment and settings_item are reassigned on every loop pass in onCreate, so afterwards they
     * point only at the last tab built.
     */
    private ItemFragment fragment;
    private ViewPager pager;
    private Context mContext;
    private DataBaseHelper helper;
    private SQLiteDatabase database;
    private Global_vars global_vars;
    private ArrayList<String> table;
    private ArrayList<SettingsItem> settings_item;
    private MainPagerAdapter pagerAdapter;
    /**
     * Name of the backup folder under getHomeDirBackups(); it locates the XML files for both
     * reading and rewriting, and is the destination of the database copy.
     */
    private String file_for_restore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so that failures during the rest of setup also reach
        // ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);
        mContext = this;
        global_vars = new Global_vars(mContext);
        file_for_restore = global_vars.getHomeFileRestore();

        pager = (ViewPager) findViewById(R.id.pager);
        final ActionBar actionBar = getSupportActionBar();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), pager, actionBar, this);
        // table is created only here and is read only in the non-Marshmallow branch below.
        if (!Global_vars.isMarshmallow()) {
            helper = new DataBaseHelper(mContext);
            table = new ArrayList<>();
            try {
                // A SQLException is caught and printed, leaving table with whatever names were
                // read before the failure.
                database = helper.openDataBase();
                Cursor tableCursor = database.rawQuery(tableQuery, null);

                String tables;
                while (tableCursor.moveToNext()) {
                    tables = tableCursor.getString(0);
                    // A name that equals any of the three skipped names is dropped. For example,
                    // "sqlite_sequence" is skipped, while "system" is added.
                    if (!(tables.equals(useLessMetaData) | tables.equals(useLessSequence) | tables.equals(useLessBookmarks))) {
                        table.add(tables);
                    }
                }
                tableCursor.close();

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
        if (Global_vars.isMarshmallow()) {
            ArrayList<File> fileArrayList = new ArrayList<>();
            // Each path is getHomeDirBackups()/file_for_restore/settings_<kind>.xml. The list
            // order global, system, secure fixes the tab order.
            File globalxml = new File(global_vars.getHomeDirBackups() + File.separator + file_for_restore + File.separator + "settings_global.xml");
            fileArrayList.add(globalxml);
            File systemxml = new File(global_vars.getHomeDirBackups() + File.separator + file_for_restore + File.separator + "settings_system.xml");
            fileArrayList.add(systemxml);
            File securexml = new File(global_vars.getHomeDirBackups() + File.separator + file_for_restore + File.separator + "settings_secure.xml");
            fileArrayList.add(securexml);
            for (File file : fileArrayList) {
                // A fresh list and fragment for each file keep the tabs from sharing items.
                settings_item = new ArrayList<>();
                fragment = new ItemFragment();
                String file_name = file.getName();
                // For example, "settings_secure.xml" becomes "secure". That string is the items'
                // table value and the tab title, and removeItems uses it to rebuild the file name.
                file_name = file_name.replace("settings_", "").replace(".xml", "");
                // try-with-resources closes the stream. If the file is missing,
                // FileNotFoundException is caught, the list stays empty and no tab is added.
                try (FileInputStream fin = new FileInputStream(file)) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(fin, null);
                    int eventType = parser.getEventType();
                    String id, name, value, pkg;
                    // Only closing setting elements produce a SettingsItem, built from their id,
                    // name, value and package attributes; every other event is skipped.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tag = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                break;
                            case XmlPullParser.TEXT:
                                break;
                            case XmlPullParser.END_TAG:
                                if (tag.equals("setting")) {
                                    id = parser.getAttributeValue(null, "id");
                                    name = parser.getAttributeValue(null, "name");
                                    value = parser.getAttributeValue(null, "value");
                                    pkg = parser.getAttributeValue(null, "package");
                                    settings_item.add(new SettingsItem(id, name, value, pkg, file_name));
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Called even for an empty list. The fragment then gets no adapter and no table,
                // but it is also never added as a tab.
                fragment.setArguments(settings_item, mContext);
                if (settings_item.size() > 0)
                    pagerAdapter.addTab(fragment, file_name);
            }
        } else {
            for (int i = 0; i < table.size(); i++) {

                String tablenew = table.get(i);
                // The table name, taken from sqlite_master above, is concatenated straight into
                // the query.
                final String selectQuery = "SELECT  * FROM " + table.get(i);
                Cursor mCursor = database.rawQuery(selectQuery, null);
                settings_item = new ArrayList<>();
                fragment = new ItemFragment();
                if (mCursor.moveToFirst()) {
                    do {
                        // Column 0 is read as a short for the id, column 1 is the name and column
                        // 2 the value. Package is empty because database rows carry none.
                        settings_item.add(
                                new SettingsItem(String.valueOf(mCursor.getShort(0)),
                                        mCursor.getString(1),
                                        mCursor.getString(2),
                                        "",
                                        tablenew));

                        // Runs once per row, each time rebuilding the fragment's sorted adapter
                        // over the growing list; the adapter from the final row is the one kept.
                        fragment.setArguments(settings_item, mContext);
                    } while (mCursor.moveToNext());

                }
                mCursor.close();
                // Tables with no rows get no tab.
                if (settings_item.size() > 0)
                    pagerAdapter.addTab(fragment, table.get(i));
            }
        }

        // The adapter is attached only after every tab has been added.
        pager.setAdapter(pagerAdapter);
        SharedPreferences sharedPreferences = getSharedPreferences(Global_vars.prefsName, MODE_PRIVATE);
        // Defaults to true, so the showcase appears on first launch only. The flag is cleared
        // right after the showcase is built, and later launches show a toast with the backup
        // folder name instead.
        boolean firstrunshowcase = sharedPreferences.getBoolean("firstrunshowcase", true);


        if (firstrunshowcase) {
            ShowcaseView showcaseView = new ShowcaseView.Builder(this).setStyle(R.style.CustomShowcaseTheme)
                    .setTarget(new PointTarget(global_vars.getScreenWidth(), (int) (global_vars.getScreenHeight() / 1.2)))
                    .setContentTitle(getString(R.string.title_activity_settings))
                    .setContentText(getString(R.string.showcase1_message))
                    .withNewStyleShowcase()
                    .build();
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Converts 50 dp to pixels. For example, density 3.0 gives 150-pixel margins on every
            // side of the button.
            int margin = (int) (getResources().getDisplayMetrics().density * 50);
            lps.setMargins(margin, margin, margin, margin);
            showcaseView.setButtonPosition(lps);
            showcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                }
            });
            // apply() stores the flag asynchronously, so the showcase is not shown again.
            sharedPreferences.edit().putBoolean("firstrunshowcase", false).apply();
        } else {
            Toast.makeText(mContext, file_for_restore, Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_db, menu);
        // Links the search view to this activity's searchable configuration.
        SearchManager searchManager = (SearchManager) getSystemService(this.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_place));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters only the fragment on the visible page. The cast assumes
                // every pager item is an ItemFragment.
                ItemFragment fr = (ItemFragment) pagerAdapter.getItem(pager.getCurrentItem());
                fr.setAdapterFilter(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Confirming the caution dialog leads only to showNotSupportedDialog; nothing is saved
        // from this menu item.
        if (id == R.id.action_save) {
            new AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.settings_man_caution))
                    .setMessage(getString(R.string.settings_man_caution_message))
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showNotSupportedDialog();
                        }
                    }).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The positive button opens a view intent for this package's store listing, built from
     * getPackageName().
     */
    private void showNotSupportedDialog() {
        new AlertDialog.Builder(DatabaseActivity.this)
                .setTitle(R.string.available_pro)
                .setMessage(R.string.available_pro_sum)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Clears the search filter on the page now shown by passing an empty query. A
     * ClassCastException is caught and printed.
     */
    public void onTabChange() {
        try {
            ItemFragment item = (ItemFragment) pagerAdapter.getItem(pager.getCurrentItem());
            item.setAdapterFilter("");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Keeps the pager in step with the action-bar tab that was picked.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Removes the unchecked rows of every tab. Work runs in the background, while dialogs and list
     * refreshes stay on the UI thread.
     */
    public class removeItems extends AsyncTask<Void, Void, Void> {

        private ProgressDialog mDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread, so every fragment refresh is posted through runOnUiThread.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                final ItemFragment itemFragment = (ItemFragment) pagerAdapter.getItem(i);
                // Unchecked items are the ones to remove; checked items are kept.
                final ArrayList<SettingsItem> removeItems = itemFragment.getNonCheckedItems();
                ArrayList<SettingsItem> allItems = itemFragment.getAllSettingsItems();
                String tableForDelete = itemFragment.getTable();
                if (Global_vars.isMarshmallow()) {
                    XmlSerializer xmlSerializer = Xml.newSerializer();
                    // Rebuilds the file path from the fragment's table name. For example, "system"
                    // maps to settings_system.xml, which overwrites the file read in onCreate.
                    File file = new File(global_vars.getHomeDirBackups() + File.separator + file_for_restore + File.separator + "settings_" + tableForDelete + ".xml");
                    try {
                        // FileOutputStream truncates the file whether or not createNewFile created
                        // it.
                        file.createNewFile();

                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        xmlSerializer.setOutput(fileOutputStream, "UTF-8");

                        xmlSerializer.startDocument(null, true);
                        // The indent-output feature is set after startDocument and before the
                        // first tag.
                        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

                        xmlSerializer.startTag(null, "settings");
                        xmlSerializer.attribute(null, "version", "122");
                        for (int j = 0; j < allItems.size(); j++) {
                            SettingsItem settLoop = allItems.get(j);
                            // Only items that are not in the unchecked list are written back.
                            if (!removeItems.contains(settLoop)) {
                                xmlSerializer.startTag(null, "setting");
                                xmlSerializer.attribute(null, "id", settLoop.getId());
                                xmlSerializer.attribute(null, "name", settLoop.getName());
                                // A null value is left out as an attribute, so a setting read
                                // without a value attribute is also written without one.
                                if (settLoop.getValue() != null)
                                    xmlSerializer.attribute(null, "value", settLoop.getValue());
                                xmlSerializer.attribute(null, "package", settLoop.getPackage());
                                xmlSerializer.endTag(null, "setting");
                            }
                        }
                        xmlSerializer.endTag(null, "settings");
                        // flushes the serializer so the file is actually written
                        xmlSerializer.endDocument();
                        fileOutputStream.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // updateList rebuilds the tab from its checked items only, so
                                // removed rows disappear.
                                itemFragment.updateList(mContext);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Deletes each unchecked row by its name and table through DataBaseHelper.
                    for (SettingsItem item : removeItems) {
                        helper.delete(item.getName(), item.getTable());
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemFragment.updateList(mContext);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Keeps the progress dialog up for one more second after the work ends, then dismisses
            // it.
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    mDialog.dismiss();
                }
            }.start();
            // On the XML path there is no database file to copy, so the copy runs only below
            // Marshmallow.
            if (!Global_vars.isMarshmallow())
                new copyFromData().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
            // before any work starts.
            mDialog = global_vars.mDialog();
            mDialog.show();
        }
    }

    /**
     * Copies the database file from the app's data files directory into the backup folder, showing
     * a dialog while it runs.
     */
    private class copyFromData extends AsyncTask<Void, Void, Void> {

        ProgressDialog mDialog;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
         */
        private boolean mIsSuccess;

        @Override
        protected Void doInBackground(Void... voids) {
            // The source is getDataFilesDir()/getBackupFileName(), and the destination is the same
            // file name inside the backup folder.
            mIsSuccess = RootTools.copyFile(global_vars.getDataFilesDir() + File.separator + global_vars.getBackupFileName(), global_vars.getHomeDirBackups() + File.separator + file_for_restore + File.separator + global_vars.getBackupFileName(), true, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mDialog.dismiss();
            // Only a failure is reported, through a toast; a successful copy is silent.
            if (!mIsSuccess) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = global_vars.mDialog();
            mDialog.show();
        }
    }
}
