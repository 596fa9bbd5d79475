/*
 * Saves the device's settings databases and related system files into a new timestamped backup
 * folder through root copies, and lets the user name the backup after a ROM chosen from a spinner.
 * onCreate resolves paths and preferences from Global_vars and creates the home and log folders;
 * onCreateView fills the spinner from a list kept in shared preferences and wires the save button
 * to start an Async task. Async reads the backup toggles in onPreExecute, copies each selected
 * source in doInBackground while countOn tallies attempts and failures, and onPostExecute
 * broadcasts an update and shows either a share dialog or a failure summary. The fields
 * backupFolder and homedir are written by each Async run and read later by the share button, and
 * Async also replaces the shared mSharedPrefs and mEditor fields.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.rootshell.execution.Command;
import com.stericson.roottools.RootTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

public class ScreenSlidePageFragment1 extends Fragment {

    /**
     * File for homedir; onPreExecute rebuilds it after spaces are stripped from homedir, so
     * doInBackground uses the stripped path.
     */
    private File mHomedir;
    private Intent mStartSettings;
    private Context mContext;
    private ProgressDialog mDialog;
    private Spinner mSpinner;
    private ArrayList<String> mItems;
    private ArrayAdapter<String> mAdapter;
    private AlertDialog.Builder mAlert;
    /**
     * Folder name of the latest backup, set in onPreExecute and read again when the share button
     * zips that folder.
     */
    private String backupFolder;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mEditor;
    /**
     * Spinner position restored from preferences in onCreate, defaulting to 1 when nothing was
     * saved.
     */
    private int mSpinnerSelection;
    /**
     * homedir is overwritten with a space-free copy at the start of every Async run; homefile and
     * the profile name get the same stripping there.
     */
    private String sourceFile, homefile, homedir, homeDirBackups, logdir;
    /**
     * Checked once in onCreate, so a profiles file that appears later is not picked up until the
     * fragment is created again.
     */
    private boolean profilesExists;
    private String profileDir, profileHome;
    private Resources mResources;
    private String mAppOpsDir;

    //basically menu selections states (keep them here for easier global access)
    private boolean saveProfiles, saveAppOps, saveLcd, saveAccounts, saveKeyboard;

    private Global_vars global_vars;
    /**
     * MEDIA_MOUNTED is the only state in which external storage is both readable and writable, so
     * any other state counts as not writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public ScreenSlidePageFragment1() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The last argument is false because the fragment manager attaches the returned view to
        // the container itself.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);
        Button b = (Button) rootView.findViewById(R.id.btn_save);

        ImageButton gplus = (ImageButton) rootView.findViewById(R.id.gp1);
        gplus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://plus.google.com/u/1/+SampleDeveloper/"));
                startActivity(i);

            }
        });

        ImageButton facebook = (ImageButton) rootView.findViewById(R.id.fb1);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent facebookIntent;
                try {
                    // getPackageInfo throws when the package isn't installed, so the catch block
                    // opens the web page instead of the app link.
                    mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000"));
                    facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(facebookIntent);
                }
                catch (Exception e) {

                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleDeveloperPage"));
                    facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(facebookIntent);
                }
            }

        });

        b.setText(getString(R.string.save));

        TextView hint = (TextView) rootView.findViewById(R.id.txt3);

        mSpinner = (Spinner) rootView.findViewById(R.id.spinnerRoms);
        mSpinner.setGravity(Gravity.CENTER);

        // The first touch ever shows an info dialog once and clears the flag; later touches do
        // nothing extra.
        mSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mSharedPrefs.getBoolean("mSpinnerOpenFirst", true)) {
                    new AlertDialog.Builder(mContext)
                            .setMessage(R.string.spinner_rom_info_message)
                            .setNeutralButton(R.string.ok, null)
                            .show();
                    mEditor.putBoolean("mSpinnerOpenFirst", false).apply();
                }
                // Returning false leaves the touch unconsumed, so the spinner still opens its
                // dropdown.
                return false;
            }
        });

        // The flag lives in a separate preferences file and is cleared right away, while the local
        // copy keeps the old value for the branch below.
        boolean firstRun = mContext.getSharedPreferences(
                "PREFERENCE", Context.MODE_PRIVATE).getBoolean("firstrun", true);
        if (firstRun) {
            mContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("firstrun", false)
                .apply();
        }

        // On first run the built-in list is used and nothing is saved yet; later runs read the
        // list that saveArray stored, which includes names the user added.
        if (!firstRun) {
            // load the spinner item array saved last time
            loadArray();
        } else {
            // load the default spinner items
            setSpinnerAdapter("", false);
        }

        // Runs after loadArray, so the position saved in preferences overrides the fixed position
        // 3 that loadArray selects.
        mSpinner.setSelection(mSpinnerSelection);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The last item is always "Add..", so selecting it opens the name dialog; with 12
            // built-in names plus "Add.." that is position 12.
            if (position == mAdapter.getCount() - 1) {
                showEditTextDialog();
            }
            // Both the index and the visible name are stored, so other code can read the chosen
            // name without rebuilding the list.
            mEditor.putInt(Global_vars.prefsDefaultROM, mSpinner.getSelectedItemPosition()).apply();
            mEditor.putString(Global_vars.prefsDefaultROMName, mSpinner.getSelectedItem().toString()).apply();
        }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        b.setText(getString(R.string.save));

        b.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // An AsyncTask instance can execute only once, so each click creates a new one.
                new Async().execute();

            }
        });

        // Theme 0 uses black text; 1 and any other value use white.
        int theme = mSharedPrefs.getInt(Global_vars.prefsTheme, 0);
        switch (theme) {
            case 0:
                b.setTextColor(Color.BLACK);
                hint.setTextColor(Color.BLACK);
                break;
            case 1:
                b.setTextColor(Color.WHITE);
                hint.setTextColor(Color.WHITE);
                break;
            default:
                b.setTextColor(Color.WHITE);
                hint.setTextColor(Color.WHITE);
                break;
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        global_vars = new Global_vars(mContext);
        mStartSettings = new Intent(getActivity(), SettingsActivity.class);

        // Opened with MODE_MULTI_PROCESS here, but onPreExecute reopens the same file with
        // MODE_PRIVATE and replaces both fields.
        mSharedPrefs = mContext.getSharedPreferences(Global_vars.prefsName, Context.MODE_MULTI_PROCESS);
        mEditor = mSharedPrefs.edit();
        mSpinnerSelection = mSharedPrefs.getInt(Global_vars.prefsDefaultROM, 1);


        setHasOptionsMenu(true);

        // A missing root binary only shows a dialog; setup continues and the copies later fail one
        // by one.
        if (!RootTools.isRootAvailable()) {
            showRootDialog();
        }

        mResources = getResources();

        homedir = global_vars.getHomeDir();
        homeDirBackups = global_vars.getHomeDirBackups();
        mHomedir = new File(homedir);

        logdir = global_vars.getLogDir();
        sourceFile = global_vars.getSourceDir();

        // APPOPS SUPPORT
        mAppOpsDir = global_vars.getAppOpsPath();

        // PROFILES SUPPORT
        profileDir = global_vars.getProfilesDir();
        // Must be computed before any backup, since doInBackground only copies profiles when both
        // this flag and the user toggle are set.
        profilesExists = new File(profileDir).exists();

        // NOW CREATE THE HOMEDIR IF NEEDED
        if (!mHomedir.exists()) {
            // Creates the home and log folders up front so later copies and logs have a target.
            FileUtils.createDir(homedir, "");
        }

        if (!new File(logdir).exists()) {
            FileUtils.createDir(logdir, "");
        }

        // The progress dialog comes from Global_vars and is shown and dismissed by each Async run.
        mDialog = global_vars.mDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Also set in onCreate; calling it again here has no further effect on which items are
        // inflated.
        setHasOptionsMenu(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both checks run independently and then fall through to the superclass, which returns
        // false for items it does not handle.
        if (item.getItemId() == R.id.action_settings) {
            mContext.startActivity(mStartSettings);
        }
        if (item.getItemId() == R.id.credits) {
            showCreditsDialog(getString(R.string.ok),
                    null,
                    null,
                    getString(R.string.credits_sum),
                    false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves both the credits dialog and the post-backup share dialog; isShareDialog decides
     * whether the positive button shares the backup and whether the message is centered.
     */
    public void showCreditsDialog(String positiveButton, String negativeButton,
            String title, String message, final boolean isShareDialog) {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setCancelable(true)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For the credits case the intent is built but never started, so the
                        // positive button only closes the dialog.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        if (isShareDialog) {
                            shareIntent.setType("application/octet-stream");
                            // Rebuilds the same path Async used from homedir and backupFolder, so
                            // sharing only works after a backup run has set backupFolder.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                                    .fromFile(getZippedBackup(homedir + File.separator + "Backups" + File.separator + backupFolder)));
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file)));
                        }
                    }
                })
                .setNegativeButton(negativeButton, null)
                .setMessage(message)
                .setTitle(title);
        // The message view only exists once the dialog is shown, so it is looked up after show().
        AlertDialog dlg = dialog.show();
        // center the message text
        if (!isShareDialog) {
            ((TextView)dlg.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        }
    }

    /**
     * Zips the folder at path and returns the File at path plus ".zip"; this method does not check
     * that the file exists.
     */
    private File getZippedBackup(String path) {
        FileUtils.createZipFile(path);
        return new File(path + ".zip");
    }

    /**
     * Builds the name dialog by hand with an EditText and a separate OK button, so closing depends
     * on the button handler below.
     */
    private void showEditTextDialog() {
        mAlert = new AlertDialog.Builder(mContext);
        mAlert.setTitle(R.string.edt_rom_name);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Button button = new Button(mContext);
        button.setText(mResources.getString(R.string.ok));

        final EditText mInput = new EditText(mContext);
        mInput.setHeight(150);
        mInput.setWidth(340);
        mInput.setGravity(Gravity.LEFT);
        mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        layout.addView(mInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mAlert.setView(layout);
        // Not cancelable, so the user must press the button, and every path through its handler
        // except the space error ends with a selection and a dismiss.
        mAlert.setCancelable(false);

        final AlertDialog dlg = mAlert.show();

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A name with a space shows an error and leaves the dialog open, since later code
                // builds folder names from it and rejects paths with spaces.
                if (mInput.getText().toString().contains(" ")) {
                    Toast.makeText(mContext, R.string.space_error, Toast.LENGTH_LONG)
                            .show();
                } else if (!mInput.getText().toString().equals("")) {
                    setSpinnerAdapter(mInput.getText().toString(), true);
                    // the new ROM is the second last item, before "Add.."
                    mSpinner.setSelection(mAdapter.getCount() - 2);
                    dlg.dismiss();
                } else {
                    // An empty name moves the selection back to the first item so the spinner does
                    // not stay on "Add..".
                    mSpinner.setSelection(0);
                    dlg.dismiss();
                }
            }
        });
    }

    public void showRootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.error_root));
        builder.setMessage(R.string.dialog_root).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * With isNewAdded false it rebuilds the built-in list; with true it inserts mRomname into the
     * existing list just before "Add.." and saves the list.
     */
    private void setSpinnerAdapter(String mRomname, boolean isNewAdded) {

        if (!isNewAdded) {
            mItems = new ArrayList<String>();
            mItems.add("CyanogenMod");
            mItems.add("ParanoidAndroid");
            mItems.add("SlimRoms");
            mItems.add("OmniROM");
            mItems.add("CarbonROM");
            mItems.add("DirtyUnicorns");
            mItems.add("Euphoria-OS");
            mItems.add("BlissPop");
            mItems.add("LiquidSmooth");
            mItems.add("BrokenOS");
            mItems.add("AICP");
            mItems.add("ResurrectionRemix");
            // The sort runs before "Add.." is appended, so "Add.." stays last regardless of
            // alphabetical order.
            Collections.sort(mItems, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
            mItems.add("Add..");
        }

        if (isNewAdded) {
            // remove(Object) drops the first "Add.." so the new name can be appended and "Add.."
            // re-added at the end.
            mItems.remove("Add..");
            mItems.add(mRomname);
            mItems.add("Add..");
            // Only user additions are persisted here; the built-in list alone is never written by
            // this method.
            saveArray();
        }

        boolean isEmpty = mItems == null || mItems.size() == 0;
        if (isEmpty) {
            mItems.add("Something went wrong");
        }
        mAdapter = new ArrayAdapter<String>(mContext,
                R.layout.spinner_dropdown, mItems);
        mSpinner.setAdapter(mAdapter);
    }

    /**
     * Stores the list as item_size plus one key per entry, item_0 to item_(size-1), the layout
     * that loadArray reads back.
     */
    public boolean saveArray() {
        mEditor.putInt("item_size", mItems.size());
        for (int i = 0; i < mItems.size(); i++) {
            // Overwriting each key in place; keys beyond the new size are left alone, but
            // loadArray only reads up to item_size.
            mEditor.remove("item_" + i);
            mEditor.putString("item_" + i, mItems.get(i));
        }
        // commit writes synchronously and returns whether it succeeded, unlike the apply calls
        // elsewhere.
        return mEditor.commit();
    }

    /**
     * Rebuilds mItems from the keys written by saveArray and falls back to the built-in list when
     * item_size is 0.
     */
    public void loadArray() {
        mItems = new ArrayList<String>();
        int size = mSharedPrefs.getInt("item_size", 0);
        for (int i = 0; i < size; i++) {
            // A missing key yields null for that entry.
            mItems.add(mSharedPrefs.getString("item_" + i, null));
        }
        // In case there are no saved items, add the default ROMs. Does the
        // same as the first branch of the if-statement in setSpinnerAdapter()
        if (mItems.size() == 0) {
            mItems.add("CyanogenMod");
            mItems.add("ParanoidAndroid");
            mItems.add("SlimRoms");
            mItems.add("OmniROM");
            mItems.add("CarbonROM");
            mItems.add("DirtyUnicorns");
            mItems.add("Euphoria-OS");
            mItems.add("BlissPop");
            mItems.add("LiquidSmooth");
            mItems.add("BrokenOS");
            mItems.add("AICP");
            mItems.add("ResurrectionRemix");
            Collections.sort(mItems, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
            mItems.add("Add..");
        }
        mAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_dropdown, mItems);
        mSpinner.setAdapter(mAdapter);
        // The false argument skips the selection animation; onCreateView sets the saved position
        // right after this.
        mSpinner.setSelection(3, false);
    }

    /**
     * Runs one backup: setup and the space check on the UI thread, all root copies in the
     * background, and the result dialogs back on the UI thread.
     */
    private class Async extends AsyncTask<Void, Void, Void> {

        /**
         * Reused for every copy; each result is passed to countOn at once, so only the last value
         * survives.
         */
        boolean mIsSuccess = false;
        boolean mIsRootAccess;
        /**
         * Number of backup items attempted; the failure summary reports failedBackups out of this
         * count.
         */
        int backupCount = 0;
        File backupFolderPath;
        ArrayList<String> failedBackups = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Turns on RootTools debug logging for every backup run.
            RootTools.debugMode = true;

            // Replaces the fragment's shared preferences and editor, so later spinner writes also
            // go through this MODE_PRIVATE instance.
            mSharedPrefs = mContext.getSharedPreferences(Global_vars.prefsName, Context.MODE_PRIVATE);
            mEditor = mSharedPrefs.edit();

            // Example name: with "MyRom" selected the folder is "backup_MyRom_" followed by the
            // yyyyMMdd_HHmmss timestamp.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            backupFolder = "backup_" + mSpinner.getSelectedItem().toString() + "_" + currentDateandTime;
            // Built from homedir before its spaces are stripped below.
            backupFolderPath = new File(homedir + File.separator + "Backups" + File.separator + backupFolder);

            // PROFILES SUPPORT
            saveProfiles = mSharedPrefs.getBoolean(Global_vars.settings_save_profiles, false);
            // APPOPS SUPPORT
            saveAppOps = mSharedPrefs.getBoolean(Global_vars.settings_save_appops, false);
            saveLcd = mSharedPrefs.getBoolean(Global_vars.settings_save_lcd, true);
            saveAccounts = mSharedPrefs.getBoolean(Global_vars.settings_save_accounts, false);
            saveKeyboard = mSharedPrefs.getBoolean(Global_vars.settings_save_keyboard, false);
            // generate backup file names
            homefile = global_vars.getBackupFileName();
            profileHome = global_vars.getBackupProfilesName();

            // check filenames for spaces
            if (homefile.contains(" ")) {
                homefile = homefile.replaceAll(" ", "");
            }
            if (profileHome.contains(" ")) {
                profileHome = profileHome.replaceAll(" ", "");
            }

            // strip spaces from the home dir path
            homedir = homedir.replace(" ", "");
            mHomedir = new File(homedir);

            // create the HomeDir if it still doesn't exist
            if (!mHomedir.exists()) {
                // mkdirs creates any missing parent folders too.
                mHomedir.mkdirs();
            }

            mDialog.show();
            // no save is possible if the full backup path still contains spaces
            if (backupFolderPath.getAbsolutePath().contains(" ")) {
                Toast.makeText(mContext, R.string.space_error_full_path,
                        Toast.LENGTH_LONG).show();
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the dialog
                // must be dismissed here.
                cancel(true);
                mDialog.dismiss();
            }
        }

        /**
         * Saves only the LCD density line rather than the whole build.prop, returning false if
         * reading the temporary copy or writing the density file fails.
         */
        private boolean backupLcdDensity() {
            final String buildPropPath = backupFolderPath.getPath() + File.separator + "build.prop";
            final String lcdDensityPath = backupFolderPath.getPath() + File.separator + Global_vars.lcdDensityFileName;
            // copy build.prop to backupfolder temporarily
            RootTools.copyFile("/system/build.prop", buildPropPath, true, false);
            // generate Properties to handle line by line instead of copying
            // whole file
            Properties buildProp = new Properties();
            // load the build.prop data into buildProp
            try {
                FileInputStream is = new FileInputStream(new File(buildPropPath));
                // Properties parses key=value lines, so the density can be looked up by its key.
                buildProp.load(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // extract lcd density from buildProp
            String lcdProp = buildProp.getProperty(Global_vars.lcdProperty);
            // write lcd density to new text file inside our backup folder
            try {
                File lcdPropFile = new File(lcdDensityPath);
                FileWriter fw = new FileWriter(lcdPropFile);
                // Writes one key=value line, the same form build.prop uses.
                fw.write(Global_vars.lcdProperty + "=" + lcdProp);
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // delete temporary backup of build.prop
            new File(buildPropPath).delete();
            return true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Repeats the folder check from onPreExecute in case the home folder vanished
            // meanwhile; mkdir below creates only the last level, so its parent must exist.
            if (!mHomedir.exists()) {
                mHomedir.mkdirs();
            }
            if (!backupFolderPath.exists()) {
                backupFolderPath.mkdir();
            }

            if (isExternalStorageWritable()) {
                // remount /data read-write
                RootTools.remount("/data", "rw");
                // copy Settings.db to backup path
                mIsSuccess = RootTools.copyFile(sourceFile, backupFolderPath.getAbsolutePath() + File.separator + homefile, true, false);
                Log.i("SettingsBackup", sourceFile + "    " + backupFolderPath.getAbsolutePath() + File.separator + homefile);

                // On Marshmallow and newer the main database is not counted; the three settings
                // databases copied further down are counted instead.
                if (!Global_vars.isMarshmallow()) {
                    countOn(mIsSuccess, "Main Settings");
                }
                // copy profiles.xml to backup path
                if (saveProfiles & profilesExists) {
                    mIsSuccess = RootTools.copyFile(profileDir, backupFolderPath.getAbsolutePath() + File.separator + profileHome, true, false);
                    Log.i("SettingsBackup", profileDir + "    " + backupFolderPath.getAbsolutePath() + File.separator + profileHome);
                    countOn(mIsSuccess, "Profiles");
                }
                // copy AppOps xml to backup path
                if (saveAppOps & new File(mAppOpsDir).exists()) {
                    mIsSuccess = RootTools.copyFile(mAppOpsDir, backupFolderPath.getAbsolutePath() + File.separator + global_vars.getBackupAppOpsName(), true, false);
                    Log.i("SettingsBackup", mAppOpsDir + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getBackupAppOpsName());
                    countOn(mIsSuccess, "Privacy Guard Settings");
                }
                // copy Gesture Anywhere
                if (Global_vars.mGesturesAnywhere.exists()) {
                    mIsSuccess = RootTools.copyFile(Global_vars.mGesturesAnywhere.getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mGesturesBackupName, true, false);
                    Log.i("SettingsBackup", Global_vars.mGesturesAnywhere.getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mGesturesBackupName);
                    countOn(mIsSuccess, "Gestures Anywhere");
                }
                // copy specific settings
                if (global_vars.getSettingsAppBackupFile().exists()) {
                    mIsSuccess = RootTools.copyFile(global_vars.getSettingsAppBackupFile().getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + Global_vars.settingsAppBackupName, true, false);
                    Log.i("SettingsBackup", global_vars.getSettingsAppBackupFile().getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.settingsAppBackupName);
                    countOn(mIsSuccess, "Specific Settings");
                }
                // user specific settings before Nougat
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    mIsSuccess = RootTools.copyFile(Global_vars.settingsAppBackupFileUser0.getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + Global_vars.settingsAppBackupNameUser0, true, false);
                    Log.i("SettingsBackup", Global_vars.settingsAppBackupFileUser0.getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.settingsAppBackupNameUser0);
                    countOn(mIsSuccess, "User specific Settings");
                }
                // copy network policies
                if (new File(global_vars.getNetPolicyPath()).exists()) {
                    mIsSuccess = RootTools.copyFile(global_vars.getNetPolicyPath(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getBackupNetPolicyName(), true, false);
                    Log.i("SettingsBackup", global_vars.getNetPolicyPath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getBackupNetPolicyName());
                    countOn(mIsSuccess, "Net Policy");
                }
                // copy CM specific settings
                RootTools.copyFile(global_vars.getCMSettingsBackupFile().getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + Global_vars.cmSettingsBackupName, true, false);
                Log.i("SettingsBackup", global_vars.getCMSettingsBackupFile().getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.cmSettingsBackupName);
                // The users folder is copied by a recursive cp in a root shell. The shell runs the
                // command on its own thread, so this waits for it, and only an exit status of 0
                // counts as a success.
                if (Global_vars.mFileUsersPath.exists() & saveAccounts) {
                    // copy the users folder recursively in a root shell; both paths are quoted, so
                    // the ROM name in the backup path stays one word
                    Command command = new Command(0, "cp -r '" + Global_vars.mFileUsersPath.getAbsolutePath().replace("'", "'\\''")
                            + "' '" + (backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mUsersBackupName).replace("'", "'\\''") + "'");
                    try {
                        RootTools.getShell(true).add(command);
                        while (!command.isFinished()) {
                            SystemClock.sleep(50);
                        }
                        // Any non-zero exit code from cp is counted as a failure.
                        mIsSuccess = command.getExitCode() == 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mIsSuccess = false;
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                        mIsSuccess = false;
                    } catch (RootDeniedException e) {
                        e.printStackTrace();
                        mIsSuccess = false;
                    }
                    Log.i("SettingsBackup", Global_vars.mFileUsersPath.getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mUsersBackupName);
                    countOn(mIsSuccess, "User and Accounts");
                }
                // copy keyboard settings
                if (global_vars.getKeyboardBackupFile().exists() & saveKeyboard) {
                    mIsSuccess = RootTools.copyFile(global_vars.getKeyboardBackupFile().getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mKeyboardBackupName, true, false);
                    Log.i("SettingsBackup", global_vars.getKeyboardBackupFile().getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mKeyboardBackupName);
                    countOn(mIsSuccess, "Keyboard (Specific)");
                    mIsSuccess = RootTools.copyFile(Global_vars.keyboardInputmethodFile.getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mKeyboardSubtypesBackupName, true, false);
                    Log.i("SettingsBackup", Global_vars.keyboardInputmethodFile.getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mKeyboardSubtypesBackupName);
                    countOn(mIsSuccess, "Keyboard");
                }
                // MARSHMALLOW OR NEWER
                if (Global_vars.isMarshmallow()) {
                    // Copy settings_global.db to backup path
                    mIsSuccess = RootTools.copyFile(global_vars.getSourceDirGlobal(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsGlobalFileName(), false, false);
                    countOn(mIsSuccess, "Global Settings");
                    // copy settings_system.db to backup path
                    mIsSuccess = RootTools.copyFile(global_vars.getSourceDirSystem(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSystemFileName(), false, false);
                    countOn(mIsSuccess, "System Settings");
                    // copy settings_secure.db to backup path
                    mIsSuccess = RootTools.copyFile(global_vars.getSourceDirSecure(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSecureFileName(), false, false);
                    countOn(mIsSuccess, "Secure Settings");
                    // copy fingerprint settings to backup path
                    RootTools.copyFile(global_vars.getSourceDirFingerPrint(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getFingerprintSettingsFileName(), false, false);
                    // copy user dictionary
                    RootTools.copyFile(global_vars.getSourceDirUserDict(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getUserDictFileName(), false, false);
                    Log.i("SettingsBackup", global_vars.getSourceDirGlobal() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsGlobalFileName());
                    Log.i("SettingsBackup", global_vars.getSourceDirSystem() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSystemFileName());
                    Log.i("SettingsBackup", global_vars.getSourceDirSecure() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSecureFileName());
                }
                // The LCD toggle defaults to true, unlike the other toggles, which default to
                // false.
                if (saveLcd) {
                    mIsSuccess = backupLcdDensity();
                    countOn(mIsSuccess, "LCD Density");
                }
                // The second call replaces the first, so the root-access wording in onPostExecute
                // depends only on isAccessGiven.
                mIsRootAccess = RootTools.isRootAvailable();
                mIsRootAccess = RootTools.isAccessGiven();
            } /* if (isExternalStorageWritable()) */ else {
                // nothing can be copied, so the run is reported as failed
                countOn(false, "Backup Folder");
                mIsRootAccess = RootTools.isAccessGiven();
            }
            return null;
        }

        /**
         * Counts every attempted item and records the label of each failed one; example: 5
         * attempts with 2 failures give backupCount 5 and 2 labels.
         */
        private void countOn(boolean success, String setting) {
            backupCount++;
            if (!success) {
                failedBackups.add(setting);
            }
        }

        /**
         * Runs on the UI thread after the copies; it is skipped when onPreExecute cancelled the
         * task.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // 0 => user 0
            // 10 => work account
            // rename the photo.png files inside 0/ and 10/ to photo.nomedia
            String user0Path = backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mUsersBackupName + File.separator + "0/";
            String userWorkPath = backupFolderPath.getAbsolutePath() + File.separator + Global_vars.mUsersBackupName + File.separator + "10/";
            // renameTo returns false and changes nothing when the file is absent, so runs without
            // the users folder pass through safely.
            new File(user0Path, "photo.png").renameTo(new File(user0Path, "photo.nomedia"));
            new File(userWorkPath, "photo.png").renameTo(new File(userWorkPath, "photo.nomedia"));

            // announce the new backup
            Intent i = new Intent(Global_vars.intentUpdate);
            mContext.sendBroadcast(i);

            mDialog.dismiss();

            // An empty failure list opens the share dialog, whose positive button zips and sends
            // the backup folder.
            if (failedBackups.size() == 0) {
                // everything went smoothly
                Toast.makeText(mContext, mResources.getString(R.string.success_saved), Toast.LENGTH_LONG).show();
                showCreditsDialog(getString(R.string.share_file), // positive button
                        getString(R.string.ready), // negative button
                        getString(R.string.success), // title
                        getString(R.string.cp_suc_dl_sum) + " " + getString(R.string.first_restore), // message
                        true); // is success (or share) dialog
            } else {
                // Both failure wordings use the root error string as the dialog title.
                AlertDialog.Builder dial = new AlertDialog.Builder(mContext)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setTitle(getString(R.string.error_root));
                StringBuilder summary = new StringBuilder();
                // Example: with 2 failures out of 5 and root denied, the message begins "2 of 5
                // backups couldn't be saved because no root access was given."
                if (!mIsRootAccess) {
                    summary.append(String.valueOf(failedBackups.size()));
                    summary.append(" of ");
                    summary.append(String.valueOf(backupCount));
                    summary.append(" backups couldn't be saved because no root access was given.");
                } else {
                    summary.append(String.valueOf(failedBackups.size()));
                    summary.append(" of ");
                    summary.append(String.valueOf(backupCount));
                    summary.append(" backups couldn't be saved because of unknown reasons. You can restore the saved files as usual but remember that not all settings are going to be restored.");
                }
                summary.append("\n \n");
                summary.append("Failed Backups:");
                summary.append("\n");
                // Lists failed items by the labels passed to countOn, in the order they were
                // attempted.
                for (String backup : failedBackups) {
                    summary.append(backup);
                    summary.append("\n");
                }
                dial.setMessage(summary);
                dial.show();
            }
        }
    }
}
