/*
 * Lists the saved backup folders in a spinner and restores the chosen one over the device's
 * settings files using root. getDir looks for non-empty subfolders of the home directory's Backups
 * folder, or of the home directory when there is no Backups folder, and shows them newest first;
 * currentBackupFolder follows the spinner choice. The restore button checks the folder with
 * Global_vars and runs RestoreBackup, which copies each backup file back to its place on the
 * device, counts the items that fail, fixes file modes and then offers a reboot. The edit button
 * saves the selected folder name in shared preferences and opens DatabaseActivity; before
 * Marshmallow it first copies the backup's main settings file into the data files directory. The
 * paths that the listeners and both tasks use are filled in onCreate, which the fragment lifecycle
 * runs before onCreateView.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brilelor.settingssaver.DatabaseUtils.DatabaseActivity;
import com.stericson.rootshell.RootShell;
import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.rootshell.execution.Command;
import com.stericson.rootshell.execution.Shell;
import com.stericson.roottools.RootTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * The path fields are set once in onCreate from Global_vars. The inner tasks read and write
 * several of these fields, so a task sees whatever the UI thread stored last.
 */
public class ScreenSlidePageFragment2 extends Fragment {

    /**
     * Used only by the log line in prepareAndLaunchSettingsManager; the restore task logs under
     * its own tag.
     */
    private static final String TAG = "SettingsRestore";

    /**
     * Shared progress dialog: RestoreBackup shows it in onPreExecute and dismisses it in
     * onPostExecute. The edit task builds a separate dialog.
     */
    private ProgressDialog mDialog;
    private String sourcedir;
    private Spinner mSpinner;
    private ArrayAdapter<String> mAdapter;
    private Intent mStartSettings;
    private String homedir;
    /**
     * Folder name that every task path is built from. After getDir it holds the newest folder, or
     * the no_backups placeholder text when there are none, and both tasks cancel on that text.
     */
    private String currentBackupFolder;
    private Context mContext;
    private Resources mResources;
    private boolean saveProfiles;
    private Global_vars global_vars;
    /**
     * Each copy in RestoreBackup overwrites this with its own result, so countOn has to read it
     * right after the copy it belongs to.
     */
    private boolean mIsSuccess = true;
    private String logdir;
    private String profileDir;
    /**
     * Base directories and file names from Global_vars. The restore paths have the form
     * homeDirBackups/currentBackupFolder/fileName.
     */
    private String homeDirBackups, backupFileName, profileHome, mDataFilesDir;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor editor;
    private boolean saveAppOps;
    private boolean saveLcd;
    private boolean saveAccounts;
    private boolean saveKeyboard;

    /**
     * Builds the page: it wires the buttons, fills the spinner and colours the text by theme. It
     * depends on global_vars, mSharedPrefs and homedir, which onCreate has already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page2, container, false);
        Button mSave = (Button) rootView.findViewById(R.id.btn_save);
        Button mEdit = (Button) rootView.findViewById(R.id.edit_restore);

        ImageButton gplus = (ImageButton) rootView.findViewById(R.id.gp1);
        gplus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the developer's profile page in whatever app handles ACTION_VIEW for web
                // addresses.
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri
                        .parse("https://plus.google.com/u/1/+ExampleDeveloper/"));
                startActivity(it);

            }
        });

        ImageButton fb = (ImageButton) rootView.findViewById(R.id.fb1);
        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getPackageInfo throws when the named app is not installed, so control falls to
                // the catch and the web page opens instead. A failing startActivity for the app
                // link also ends up there.
                try {
                    mContext.getPackageManager().getPackageInfo(
                            "com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("fb://page/1234567890"));
                    // NEW_TASK lets the target open in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/ExampleDeveloperPage"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }

        });

        mSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        TextView mSelect = (TextView) rootView.findViewById(R.id.selectitem);
        Resources res = getResources();
        mSelect.setText(res.getString(R.string.selectbak));
        mSave.setText(res.getString(R.string.restore));

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only a compatible folder starts a restore; otherwise a dialog explains why and
                // nothing is copied.
                if (global_vars.isBackupCompatible(currentBackupFolder)) {
                    new RestoreBackup().execute();
                } else
                    (new AlertDialog.Builder(mContext))
                            .setMessage(R.string.backup_not_compatible)
                            .setNeutralButton(R.string.ok, null).show();
            }

        });

        mEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (global_vars.isBackupCompatible(currentBackupFolder)) {
                    // apply() writes to disk in the background, but the in-memory preferences
                    // change at once, so the activity started next reads the new folder name.
                    editor.putString(Global_vars.prefsHomeFile, mSpinner.getSelectedItem().toString()).apply();
                    // On Marshmallow the activity opens straight away. Older versions first run a
                    // task that copies the backup file to where the editor reads it.
                    if (Global_vars.isMarshmallow()) {
                        startActivity(new Intent(mContext, DatabaseActivity.class));
                    } else
                        new prepareAndLaunchSettingsManager().execute();
                } else
                    (new AlertDialog.Builder(mContext))
                            .setMessage(R.string.backup_not_compatible)
                            .setNeutralButton(R.string.ok, null).show();
            }
        });
        // getDir must run before the selection is read below, because it installs the adapter and
        // selects item 0.
        getDir(homedir);

        // getDir always adds at least one entry, so this is normally the newest folder or the
        // placeholder text.
        if (mSpinner.getSelectedItem() != null)
            currentBackupFolder = mSpinner.getSelectedItem().toString();
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Keeps the field in step with the user's choice so that the button handlers and
                // tasks use it.
                currentBackupFolder = mAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Theme 0 gives black text. Theme 1 and any other stored value give white text, so the
        // default branch matches case 1.
        int appTheme = mSharedPrefs.getInt(Global_vars.prefsTheme, 0);
        switch (appTheme) {
            case 0:
                mEdit.setTextColor(Color.BLACK);
                mSelect.setTextColor(Color.BLACK);
                mSave.setTextColor(Color.BLACK);
                break;
            case 1:
                mEdit.setTextColor(Color.WHITE);
                mSelect.setTextColor(Color.WHITE);
                mSave.setTextColor(Color.WHITE);
                break;
            default:
                mEdit.setTextColor(Color.WHITE);
                mSelect.setTextColor(Color.WHITE);
                mSave.setTextColor(Color.WHITE);
                break;
        }
        return rootView;
    }

    /**
     * A receiver of {@link com.brilelor.settingssaver.Global_vars#intentUpdate INTENT_UPDATE}
     * that refreshes the list of backup folders.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter only lets this action through, so the check is an extra guard. getDir
            // rebuilds the list and moves the selection back to the newest folder.
            if (intent.getAction().equals(
                    Global_vars.intentUpdate)) {
                getDir(homedir);
            }
        }
    };

    /**
     * Collects every path from Global_vars, creates the working directories if they are missing
     * and starts listening for list updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        global_vars = new Global_vars(mContext);
        // MODE_MULTI_PROCESS reloads the file when other processes change it, so preferences
        // written elsewhere are seen here.
        mSharedPrefs = mContext.getSharedPreferences(Global_vars.prefsName, Context.MODE_MULTI_PROCESS);
        // One editor is kept for the fragment's lifetime and used by the edit button.
        editor = mSharedPrefs.edit();

        setHasOptionsMenu(true);
        mStartSettings = new Intent(getActivity(), SettingsActivity.class);
        mResources = getResources();
        homedir = global_vars.getHomeDir();
        homeDirBackups = global_vars.getHomeDirBackups();
        logdir = global_vars.getLogDir();
        backupFileName = global_vars.getBackupFileName();
        sourcedir = global_vars.getSourceDir();
        profileDir = global_vars.getProfilesDir();
        profileHome = global_vars.getBackupProfilesName();
        mDataFilesDir = global_vars.getDataFilesDir();
        mDialog = global_vars.mDialog();

        // The home, log and backup directories are created up front, so getDir and the restore
        // copies have existing locations to work with.
        File rootmainbkp = new File(homedir);
        if (!rootmainbkp.exists()) {
            FileUtils.createDir(homedir, "");
        }
        File rootlogbkp = new File(logdir);
        if (!rootlogbkp.exists()) {
            FileUtils.createDir(logdir, "");
        }
        File homeBackups = new File(homeDirBackups);
        if (!homeBackups.exists()) {
            FileUtils.createDir(homeDirBackups, "");
        }

        // Updates sent while the fragment exists make getDir refresh the spinner.
        mContext.registerReceiver(br, new IntentFilter(
                Global_vars.intentUpdate));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops refreshes while the page is in the background; onResume registers the receiver
        // again.
        mContext.unregisterReceiver(br);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rescans on every return so that folders created in the meantime appear.
        getDir(homedir);

        mContext.registerReceiver(br, new IntentFilter(
                Global_vars.intentUpdate));
    }

    /**
     * Prefers dirPath/Backups. When that folder is missing it lists homedir itself; note that it
     * uses the field, not the argument. Only directories that contain at least one entry become
     * choices.
     */
    public void getDir(String dirPath) {

        ArrayList<File> paths = new ArrayList<>();
        File f = new File(dirPath + "/Backups");
        File[] rootBackup = null;
        if (!f.exists())
            rootBackup = new File(homedir).listFiles();
        else
            rootBackup = f.listFiles();

        if (rootBackup != null) {
            for (File file : rootBackup) {
                // An empty folder is left out, so a half-created backup never shows up as a
                // choice.
                if (file.isDirectory() && file.listFiles().length > 0) {
                    paths.add(file);
                }
            }
        }

        // Arrays.sort needs an array; the list is converted before sorting.
        File local[] = paths.toArray(new File[paths.size()]);

        // newest backups first
        Arrays.sort(local, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                // Descending by lastModified. For example, folders modified at times 100 and 200
                // sort as the 200 one first. Equal times return 0, and the stable sort keeps their
                // listing order.
                if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                    return -1;
                } else if (((File) o1).lastModified() < ((File) o2)
                        .lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        ArrayList<String> folders = new ArrayList<>();

        for (File f2 : local) {
            // Only names are shown; the full paths are rebuilt later from homeDirBackups.
            folders.add(f2.getName());
        }

        // The placeholder keeps the spinner non-empty, and both tasks compare against this exact
        // string to cancel.
        if (folders.size() == 0)
            folders.add(mResources.getString(R.string.no_backups));

        // A new adapter is made on each call and the selection is reset to the first, newest
        // entry.
        mAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_dropdown,
                folders);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setSelection(0);
    }

    /**
     * Offers a reboot after a successful restore. The dialog cannot be cancelled and has only the
     * reboot button, so pressing that button is the only way to close it.
     */
    public void showRebootDialog() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle(mResources.getString(R.string.reboot_tit));
        // Setting Dialog Message
        alertDialog.setMessage(mResources.getString(R.string.reboot_sum));

        // On pressing the reboot button
        alertDialog.setPositiveButton(mResources.getString(R.string.btn_reboot),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Make sure that we received root access
                        if (RootTools.isAccessGiven()) {
                            String[] commands = new String[]{"su", "-c",
                                    "reboot"};
                            Process process;
                            try {
                                // Runs su with -c so the reboot command executes as root. waitFor
                                // blocks until that process ends, and any exception is only
                                // printed.
                                process = Runtime.getRuntime().exec(commands);
                                process.waitFor();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        alertDialog.setCancelable(false);
        // Showing Alert Message
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Shown by the edit task when the root shell is refused.
     */
    private void showNoRootAccessDialog() {
        AlertDialog.Builder noRootDialog = new AlertDialog.Builder(mContext);
        noRootDialog.setTitle(getString(R.string.root_denied_tit));
        noRootDialog.setMessage(getString(R.string.root_denied_sum))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opens the settings screen or the credits text. In every case the result comes from the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case R.id.action_settings: {
                mContext.startActivity(mStartSettings);
                break;
            }
            case R.id.credits: {
                // No second button text and no title are passed, and false means the positive
                // button only closes the dialog.
                showCreditsDialog(getString(R.string.ok),
                        null,
                        null,
                        getString(R.string.credits_sum),
                        false);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // message dialog; when shareOrNot is set, the positive button shares the current backup folder
    public void showCreditsDialog(String text1, String text2, String title2,
                                  String summary2, final boolean shareOrNot) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true)
                .setPositiveButton(text1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // The send intent is built on every click but started only when
                                // sharing was requested.
                                Intent sharingIntent = new Intent(
                                        Intent.ACTION_SEND);
                                if (shareOrNot) {

                                    sharingIntent.setType("application/octet-stream");
                                    // EXTRA_STREAM carries a file URI made from homedir and the
                                    // folder name; a chooser lets the user pick the target app.
                                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(homedir + currentBackupFolder)));
                                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_file)));

                                }

                            }
                        }).setNegativeButton(text2, null).setMessage(summary2)
                .setTitle(title2);
        AlertDialog dialog = builder.show();

        // The message view exists only after show(), so centring has to come after it. It applies
        // to the non-share dialogs only.
        if (!shareOrNot) {
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Copies the selected backup's main settings file into the data files directory, makes it
     * world-accessible and then opens DatabaseActivity. Its own mIsSuccess hides the fragment
     * field of the same name.
     */
    private class prepareAndLaunchSettingsManager extends AsyncTask<Void, Void, Void> {

        private boolean mIsSuccess;
        private ProgressDialog mProgressDialog;

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs off the UI thread, because the root copy can take a while.
            mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator + currentBackupFolder + File.separator + backupFileName,
                    mDataFilesDir + File.separator + backupFileName, true, false);
            Log.i(TAG, homeDirBackups + File.separator + currentBackupFolder + File.separator + backupFileName + "    " + mDataFilesDir + File.separator + backupFileName);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is built per run, so it does not interfere with the shared mDialog of
            // the restore task.
            mProgressDialog = global_vars.mDialog();
            // Setting Dialog Title
            mProgressDialog.setTitle(getString(R.string.parsing));
            // The non-short-circuit | evaluates both comparisons, which is harmless here.
            // Cancelling in onPreExecute means onCancelled runs in place of onPostExecute, so the
            // dialog is never shown and never needs dismissing.
            if (currentBackupFolder.equals("")
                    | currentBackupFolder
                    .equals(mResources.getString(R.string.no_backups))) {
                Toast.makeText(mContext, mResources.getString(R.string.no_items), Toast.LENGTH_LONG).show();
                cancel(true);
            } else {
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);

            // chmod 777 lets the copied file be read and written by any user, including this app.
            Command chmod777 = new Command(0, "chmod 777 " + mDataFilesDir + File.separator + backupFileName);

            mProgressDialog.dismiss();
            try {
                // The command runs in a root shell with the system-app context. DatabaseActivity
                // opens only if the copy succeeded and no shell exception occurred.
                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmod777);
                if (mIsSuccess) {
                    startActivity(new Intent(mContext, DatabaseActivity.class));
                } else
                    Toast.makeText(mContext, mResources.getString(R.string.failed), Toast.LENGTH_LONG).show();
            } catch (RootDeniedException e) {
                e.printStackTrace();
                mIsSuccess = false;
                showNoRootAccessDialog();
                Toast.makeText(mContext, mResources.getString(R.string.failed), Toast.LENGTH_LONG).show();
            } catch (TimeoutException | IOException e) {
                e.printStackTrace();
                Toast.makeText(mContext, mResources.getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Restores every item of the selected backup with root. backupCount counts the items that were
     * tallied and failedBackups names those whose copy returned false; onPostExecute compares the
     * two.
     */
    private class RestoreBackup extends AsyncTask<Void, Void, Void> {

        boolean mIsRootAccess;
        int backupCount = 0;
        File backupFolderPath;
        boolean mIsSuccess = false;
        ArrayList<String> failedBackups = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Preference flags are read fresh at the start of each restore, so changes made in
            // settings take effect without reopening the page.
            saveProfiles = mSharedPrefs.getBoolean(Global_vars.settings_save_profiles, false);
            saveAppOps = mSharedPrefs.getBoolean(Global_vars.settings_save_appops, false);
            saveLcd = false;
            saveAccounts = mSharedPrefs.getBoolean(Global_vars.settings_save_accounts, false);
            saveKeyboard = mSharedPrefs.getBoolean(Global_vars.settings_save_keyboard, false);

            currentBackupFolder = global_vars.getBackupFileName();
            profileHome = global_vars.getBackupProfilesName();

            // Re-reads the spinner on the UI thread so the restore uses the folder shown at the
            // moment of the click.
            currentBackupFolder = mSpinner.getSelectedItem().toString();
            // For the placeholder, cancelling skips doInBackground and onPostExecute, so mDialog
            // is never shown.
            if (currentBackupFolder.equals("")
                    | currentBackupFolder
                    .equals(mResources.getString(R.string.no_backups))) {
                Toast.makeText(mContext,
                        mResources.getString(R.string.no_backups),
                        Toast.LENGTH_SHORT).show();
                cancel(true);
            } else {
                // Built from homedir rather than homeDirBackups; restoreLcdDensity uses this path.
                backupFolderPath = new File(homedir
                        + File.separator + "Backups" + File.separator
                        + currentBackupFolder);
                mDialog.show();

            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Starting a root shell (having system privileges)
            Command commandRemount = new Command(0, "mount -orw,remount /data");
            try {
                // The shell is started with the system-app context; the numeric arguments are
                // passed as they stand.
                Shell.startRootShell(10, Shell.ShellContext.SYSTEM_APP, 3).add(commandRemount);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
            // mounting /data as read-write
            if (RootTools.remount("/data", "rw")) {
                /*
                 * restoring the settings files
                 */
                if (new File(homeDirBackups + File.separator + currentBackupFolder + File.separator + backupFileName).exists()) {
                    // The main settings file is copied only when the backup contains it; otherwise
                    // it is neither counted nor failed.
                    ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator +
                            currentBackupFolder + File.separator + backupFileName, sourcedir, true, false);
                    countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Main Settings");
                }
                // This checks that the device's own net policy file exists, not the backup copy. A
                // device without one skips this item.
                if (new File(global_vars.getNetPolicyPath()).exists()) {
                    ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator +
                            currentBackupFolder + File.separator + global_vars.getBackupNetPolicyName(), global_vars.getNetPolicyPath(), true, false);
                    countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Net Policy");
                    Log.i("SettingsBackup", homeDirBackups + File.separator +
                            currentBackupFolder + File.separator + global_vars.getBackupNetPolicyName() + "    " + global_vars.getNetPolicyPath());
                }

                // These copies run without an existence check, so a file missing from the backup
                // is tallied with whatever copyFile returned.
                ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator + currentBackupFolder + File.separator + Global_vars.mGesturesBackupName, Global_vars.mGesturesAnywhere.getAbsolutePath(), true, false);
                countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Gestures Anywhere");
                ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator + currentBackupFolder + File.separator + Global_vars.settingsAppBackupName, global_vars.getSettingsAppBackupFile().getAbsolutePath(), true, false);
                countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Specific Settings");
                ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator + currentBackupFolder + File.separator + Global_vars.settingsAppBackupNameUser0, Global_vars.settingsAppBackupFileUser0.getAbsolutePath(), true, false);
                countOn(ScreenSlidePageFragment2.this.mIsSuccess, "User specific Settings");
                ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(homeDirBackups + File.separator + currentBackupFolder + File.separator + Global_vars.cmSettingsBackupName, global_vars.getCMSettingsBackupFile().getAbsolutePath(), true, false);
                Log.i("SettingsBackup", homeDirBackups + File.separator + currentBackupFolder + File.separator + Global_vars.cmSettingsBackupName + "    " + global_vars.getCMSettingsBackupFile().getAbsolutePath());
                // Marshmallow keeps global, system and secure settings in separate files, so each
                // one is copied to its own source path.
                if (Global_vars.isMarshmallow()) {
                    ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(
                            homeDirBackups + File.separator
                                    + currentBackupFolder + File.separator
                                    + global_vars.getSettingsGlobalFileName(),
                            global_vars.getSourceDirGlobal(), false, false);
                    ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(
                            homeDirBackups + File.separator
                                    + currentBackupFolder + File.separator
                                    + global_vars.getSettingsSystemFileName(),
                            global_vars.getSourceDirSystem(), false, false);
                    ScreenSlidePageFragment2.this.mIsSuccess = RootTools.copyFile(
                            homeDirBackups + File.separator
                                    + currentBackupFolder + File.separator
                                    + global_vars.getSettingsSecureFileName(),
                            global_vars.getSourceDirSecure(), false, false);
                    Log.i("SettingsBackup", homeDirBackups + File.separator
                            + currentBackupFolder + File.separator
                            + global_vars.getSettingsGlobalFileName() + "    " + global_vars.getSourceDirGlobal());
                    Log.i("SettingsBackup", homeDirBackups + File.separator
                            + currentBackupFolder + File.separator
                            + global_vars.getSettingsSystemFileName() + "    " + global_vars.getSourceDirSystem());
                    Log.i("SettingsBackup", homeDirBackups + File.separator
                            + currentBackupFolder + File.separator
                            + global_vars.getSettingsSecureFileName() + "    " + global_vars.getSourceDirSecure());
                    RootTools.copyFile(
                            homeDirBackups + File.separator
                                    + currentBackupFolder + File.separator
                                    + global_vars.getFingerprintSettingsFileName(),
                            global_vars.getSourceDirFingerPrint(), false, false);
                    RootTools.copyFile(
                            homeDirBackups + File.separator
                                    + currentBackupFolder + File.separator
                                    + global_vars.getUserDictFileName(),
                            global_vars.getSourceDirUserDict(), false, false);
                    countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Global Settings");
                    countOn(ScreenSlidePageFragment2.this.mIsSuccess, "System Settings");
                    countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Secure Settings");
                }
                // The final value is isAccessGiven. It is set only when the remount succeeded, so
                // a failed remount leaves it false and onPostExecute shows the no-root message.
                mIsRootAccess = RootTools.isRootAvailable();
                mIsRootAccess = RootTools.isAccessGiven();
            }
            if (new File(homeDirBackups + File.separator + currentBackupFolder + File.separator + Global_vars.lcdDensityFileName).exists() & saveLcd) {
                ScreenSlidePageFragment2.this.mIsSuccess = restoreLcdDensity();
                countOn(ScreenSlidePageFragment2.this.mIsSuccess, "Screen-Density");
            }
            // The commands are built up front; the try block below decides which ones run.
            Command chmodCommandsystem = new Command(0, "chmod 660 " + sourcedir);
            Command chmodCommandwallpaper = new Command(0, "chmod 666 " + Global_vars.mFileUsersPath.getAbsolutePath() + File.separator + "0" + File.separator + "wallpaper");

            Command chmodCommandwallpaperInfo = new Command(0, "chmod 666 " + Global_vars.mFileUsersPath.getAbsolutePath() + File.separator + "0" + File.separator + "wallpaper_info.xml");

            Command chmodCommandProfiles = new Command(0, "chmod 600 " + profileDir);
            Command chmodCommandAppOps = new Command(0, "chmod 600 " + global_vars.getAppOpsPath());
            Command chmodGestures = new Command(0, "chmod 644 " + Global_vars.mGesturesAnywhere.getAbsolutePath());
            Command chmodBuildProp = new Command(0, "chmod 644 /system/build.prop");
            Command chmodSettingsApp = new Command(0, "chmod 660 " + global_vars.getSettingsAppBackupFile().getAbsolutePath());
            Command chmodSettingsAppUser0 = new Command(0, "chmod 660 " + Global_vars.settingsAppBackupFileUser0.getAbsolutePath());
            Command chmodUserDict = new Command(0, "chmod 660 " + global_vars.getSourceDirUserDict());

            // chmoding source files after restoring
            try {

                // The mode changes run after all the copies, because the copied files need these
                // modes to be usable. Targets checked with exists() are changed only when present.
                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmodCommandwallpaper);
                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmodCommandwallpaperInfo);
                // The main settings file is changed in a shell switched to the system-app context.
                if (new File(sourcedir).exists())
                    RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).switchRootShellContext(Shell.ShellContext.SYSTEM_APP).add(chmodCommandsystem);

                if (Global_vars.mGesturesAnywhere.exists())
                    RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmodGestures);

                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP)
                        .add(chmodBuildProp);
                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmodSettingsApp);
                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmodSettingsAppUser0);
                RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(chmodUserDict);
                if (global_vars.getCMSettingsBackupFile().exists()) {
                    RootShell.getShell(true, Shell.ShellContext.SYSTEM_APP).add(new Command(0, "chmod 660 " + global_vars.getCMSettingsBackupFile().getAbsolutePath()));
                }

            } catch (IOException e) {
                e.printStackTrace();
                ScreenSlidePageFragment2.this.mIsSuccess = false;
            } catch (TimeoutException e) {
                e.printStackTrace();
                ScreenSlidePageFragment2.this.mIsSuccess = false;
            } catch (RootDeniedException e) {
                e.printStackTrace();
                ScreenSlidePageFragment2.this.mIsSuccess = false;
            }


            return null;
        }

        /**
         * Called once per tallied item. For example, five calls with two false results leave
         * backupCount 5 and two names in failedBackups.
         */
        private void countOn(boolean result, String settingName) {
            backupCount++;
            if (!result) {
                failedBackups.add(settingName);
            }
        }

        /**
         * Example: with root access and 7 tallied items, 6 failures still gives 6 < 7, so the
         * success toast appears; 7 failures gives 7 < 7, which is false, so the error dialog
         * appears. With no items tallied, 0 < 0 also leads to the error dialog.
         */
        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            mDialog.dismiss();

            // As for scheduled backups, single failed items do not make the whole run fail: the
            // success toast and reboot prompt need root access and at least one restored item.
            if (mIsRootAccess && failedBackups.size() < backupCount) {
                Toast.makeText(mContext,
                        mResources.getString(R.string.success_restored),
                        Toast.LENGTH_LONG).show();
                showRebootDialog();
            } else {
                (new AlertDialog.Builder(mContext))
                        .setMessage(mIsRootAccess ? mResources.getString(R.string.failed) : "Failed, no root access.")
                        .setTitle(R.string.error_root)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
            }
        }

        /**
         * Copies the live build.prop into the backup folder, sets the density key in that copy and
         * copies it back to /system. It returns false only when loading or storing the property
         * files throws.
         */
        private boolean restoreLcdDensity() {
            String lcdName = backupFolderPath.getPath() + File.separator
                    + Global_vars.lcdDensityFileName;
            String lcdBackupName = backupFolderPath.getPath() + File.separator
                    + "build.prop";
            RootTools.copyFile("/system/build.prop", lcdBackupName, true, false);
            Command permissionCmd = new Command(0, "chmod 777 '"
                    + lcdBackupName.replace("'", "'\\''") + "'");
            try {
                // Making the copy world-accessible lets this app read and rewrite a file that root
                // created. Errors are only printed, and reading it afterwards may then fail.
                RootTools.getShell(true).add(permissionCmd);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
            Properties lcdProperties = new Properties();
            Properties buildProperties = new Properties();
            try {
                // Both streams must load before they are closed; an exception on either read
                // returns false before anything is written.
                FileInputStream lcdStream = new FileInputStream(new File(lcdName));
                lcdProperties.load(lcdStream);
                FileInputStream buildStream = new FileInputStream(new File(lcdBackupName));
                buildProperties.load(buildStream);
                lcdStream.close();
                buildStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // -1 means no custom density was ever stored.
            int customDensity = mSharedPrefs.getInt(Global_vars.settings_save_lcd_custom_value, -1);
            boolean customDensityEnabled = mSharedPrefs.getBoolean(Global_vars.settings_save_lcd_custom_value_enabled, false);

            // == binds before |, so the backup's stored density is used when the enabled flag is
            // set or no custom value exists. With the flag false and a stored 320, the new value
            // is "320".
            String newDensity = customDensityEnabled | customDensity == -1
                    ? lcdProperties.getProperty(Global_vars.lcdProperty)
                    : String.valueOf(customDensity);
            try {
                File buildFile = new File(lcdBackupName);
                buildProperties.setProperty(Global_vars.lcdProperty, newDensity);
                // Properties.store rewrites the whole file. It keeps the keys and values but drops
                // the original comments and line order, adds a timestamp comment, and escapes
                // special characters. The /system/build.prop copied back below therefore differs
                // in layout, not just in the density line.
                buildProperties.store(new FileOutputStream(buildFile), null);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // The rewritten copy replaces /system/build.prop, and chmod 644 then sets owner
            // read-write and read-only for everyone else.
            RootTools.copyFile(lcdBackupName, "/system/build.prop", true,
                    false);
            try {
                RootTools.getShell(true).add(
                        new Command(0, "chmod 644 /system/build.prop"));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

}
