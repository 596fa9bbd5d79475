/*
 * Provides the file paths, backup file names and preference keys used to save and restore Android
 * system settings. Static fields hold fixed names and keys shared across the app. An instance
 * built from a Context works out paths that depend on the data directory, the current user and the
 * Android version. Version checks choose the layout: from Marshmallow the per-user settings XML
 * files under the system users folder, before it the settings.db database, and from Nougat user
 * 0's device-protected storage for app preference files. The backup home folder comes from a
 * stored preference, with a folder on external storage as the fallback.
 */
package com.brilelor.settingssaver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class that generates needed paths or variables
 */
public class Global_vars {

    /**
     * Fixed absolute paths on the device, read whatever Android version is running, unlike the
     * version-dependent getters below.
     */
    public static File keyboardInputmethodFile = new File("/data/system/inputmethod/subtypes.xml");
    public static File settingsAppBackupFileUser0 = new File("/data/user/0/com.android.settings/shared_prefs/com.android.settings_preferences.xml");
    /**
     * Names given to copies inside a backup folder, not the names of the source files on the
     * device.
     */
    public static String settingsAppBackupName = "settingsApp.xml";
    public static String settingsAppBackupNameUser0 = "settingsAppUser0.xml";
    public static String mGesturesBackupName = "gestures.xml";
    public static String mUsersBackupName = "users";

    public static String mKeyboardBackupName = "backup_keyboard.xml";
    public static String mKeyboardSubtypesBackupName = "subtypes.xml";


    public static String GooglePlusLink = "http://plus.google.com/+ExampleDeveloper";
    public static String FacebookLink = "http://www.facebook.com/ExampleDeveloperPage";
    public static String TwitterLink = "http://twitter.com/ExampleDeveloper";


    public static String cmSettingsBackupName = "cmsettings.db";


    public static String lcdDensityFileName = "lcd_density.bkp";
    /**
     * Built from Environment.getDataDirectory(), normally "/data", so this resolves to
     * "/data/system/ga_gestures".
     */
    public static File mGesturesAnywhere = new File(Environment.getDataDirectory().getPath() + "/system/ga_gestures");
    public static File mFileUsersPath = new File(Environment.getDataDirectory().getPath() + "/system/users");
    /**
     * The paths below are filled once in the constructor from mDataDir and never change
     * afterwards.
     */
    private String mNetPolicyPath;
    private SharedPreferences mPrefs;
    private String dataDatabasesDir;
    private Context mContext;
    private String mAppOpsPath;
    private Resources mResources;
    private String mDataDir;
    /**
     * Set only on Marshmallow and later, and only when the reflective user-handle call succeeds;
     * otherwise it stays null.
     */
    private String userDir;
    private String mProfilesPath;

    /**
     * Order matters: mDataDir must be set before the paths built from it, and prefsName is a
     * static field, so it is already set when mPrefs is opened.
     */
    public Global_vars(Context c) {
        mContext = c;
        mDataDir = Environment.getDataDirectory().getPath();
        mAppOpsPath = mDataDir + "/system/appops.xml";
        mProfilesPath = mDataDir + "/system/profiles.xml";
        mNetPolicyPath = mDataDir + "/system/netpolicy.xml";
        mResources = mContext.getResources();
        dataDatabasesDir = mDataDir + "/data/com.android.providers.settings/databases";
        // MODE_MULTI_PROCESS makes the preferences file reload when another process of the app has
        // changed it.
        mPrefs = mContext.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        if (isMarshmallow()) {
            try {
                UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                // getUserHandle is not part of the public UserManager API, so it is looked up by
                // reflection; a user id of 0 gives "/data/system/users/0".
                Method getUserHandle = UserManager.class.getMethod("getUserHandle");
                int userHandle = (int) getUserHandle.invoke(um);
                userDir = mDataDir + "/system/users/" + String.valueOf(userHandle);
            } catch (InvocationTargetException e) {
                // Each failure only prints the stack trace, so construction still succeeds with
                // userDir left null.
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The user part of Nougat app data paths: user 0's device-protected storage, so the settings
     * prefs path becomes "/data/user_de/0/com.android.settings/...", whatever the locale.
     */
    public static String deviceProtectedUserDir(Context c) {
        return "user_de/0";
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * On Nougat and later this resolves to "/data/user_de/0/com.android.inputmethod.latin/...",
     * before Nougat to the classic "/data/data/..." app folder.
     */
    public File getKeyboardBackupFile() {
        if (isNougat())
            return new File("/data/" + deviceProtectedUserDir(mContext) + "/com.android.inputmethod.latin/shared_prefs/com.android.inputmethod.latin_preferences.xml");
        else
            return new File("/data/data/com.android.inputmethod.latin/shared_prefs/com.android.inputmethod.latin_preferences.xml");
    }

    public File getSettingsAppBackupFile() {
        if (isNougat())
            return new File("/data/" + deviceProtectedUserDir(mContext) + "/com.android.settings/shared_prefs/com.android.settings_preferences.xml");
        else
            return new File("/data/data/com.android.settings/shared_prefs/com.android.settings_preferences.xml");
    }

    public File getCMSettingsBackupFile() {
        if (isNougat()) {
            return new File("/data/" + deviceProtectedUserDir(mContext) + "/org.cyanogenmod.cmsettings/databases/cmsettings.db");
        } else {
            return new File("/data/data/org.cyanogenmod.cmsettings/databases/cmsettings.db");
        }
    }

    public String getAppOpsPath() {
        return mAppOpsPath;
    }


    public String getBackupAppOpsName() {
        return "secure.xml";
    }


    public String getHomeDir() {
        // Looked up on every call, although only the Marshmallow branch uses it.
        File file = ExternalStorage.getAllStorageLocations().get("sdCard");
        SharedPreferences prefs = mContext.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        String secStorage;
        // Before Marshmallow the default is "SettingsBackup" under the EXTERNAL_STORAGE
        // environment folder when that folder exists, else under
        // Environment.getExternalStorageDirectory(). A stored "homedir" value always wins over
        // either default.
        if (!isMarshmallow()) {
            File sdCard_1 = new File(System.getenv("EXTERNAL_STORAGE"), "SettingsBackup");
            File sdCard_2 = new File(Environment.getExternalStorageDirectory(), "SettingsBackup");
            if (new File(System.getenv("EXTERNAL_STORAGE")).exists()) {
                secStorage = prefs.getString("homedir", sdCard_1.getAbsolutePath());
                return secStorage;
            } else {
                secStorage = prefs.getString("homedir", sdCard_2.getAbsolutePath());
                return secStorage;
            }
        } else {
            // From Marshmallow the default is "<sdCard>/SettingsBackup", where sdCard is the
            // location ExternalStorage reports under the "sdCard" key.
            secStorage = prefs.getString("homedir", file.getAbsolutePath() + File.separator + "SettingsBackup");
            return secStorage;

        }
    }

    public String getHomeDirBackups() {
        // Reads the preference again on each call, so a changed "homedir" takes effect without
        // rebuilding this object.
        return getHomeDir() + File.separator + "Backups";
    }

    public String getLogDir() {
        return getHomeDir() + File.separator + "Logs";
    }

    public String getBackupFileName() {
        return "backup.db";
    }

    public static String prefsHomeFile = "homefile";

    public String getHomeFileRestore() {
        // Returns an empty string when no home file has been stored yet.
        return mPrefs.getString(prefsHomeFile, "");
    }

    public static String prefsHomeFilePos = "homeFilePosition";

    /**
     * Name of the shared preferences file that holds every preference key below.
     */
    public static String prefsName = "Strings";
    public static String prefsTheme = "theme";
    public static String intentUpdate = "com.brilelor.UPDATE";
    public static String prefsIsDefaultChecked = "isDefaultChecked";
    public static String prefsDefaultROM = "defaultROM";
    public static String prefsDefaultROMName = "defaultROMName";

    public static String settings_save_appops = "settings_save_appops";
    public static String settings_save_profiles = "settings_save_profiles";
    public static String settings_save_lcd = "settings_save_lcd";
    public static String lcdProperty = "ro.sf.lcd_density";
    public static String settings_save_accounts = "settings_save_accounts";
    public static String settings_save_keyboard = "settings_save_keyboard";

    public static String settings_save_lcd_custom_value = "settings_save_lcd_custom_value";
    public static String settings_save_lcd_custom_value_enabled = "settings_save_lcd_custom_value_enabled";


    // Scheduled backups strings
    public static String settings_schedule_backups = "settings_schedule_backups";
    public static String settings_scheduled_back_time_interval = "settings_scheduled_back_time_interval";
    public static String settings_scheduled_auto_delete = "settings_scheduled_auto_delete_backups";

    public static String settings_scheduled_day_of_year = "settings_scheduled_day_of_year";
    public static String settings_scheduled_execution_time = "settings_scheduled_execution_time";

    /**
     * Request and notification ids used for the scheduled backup; each must stay distinct from the
     * others.
     */
    public static int scheduled_Backup_id = 192835;

    public static String scheduled_intent_appops = "save_appops";
    public static String scheduled_intent_profiles = "save_profiles";
    public static String scheduled_intent_rom_name = "rom_name";
    public static String scheduled_hour_of_day = "hour_of_day";
    public static String scheduled_millis = "scheduled_millis";
    public static String scheduled_last_backup_created = "scheduled_last_backup_created";
    public static String scheduled_minute = "minute";
    public static String scheduled_failed_retry = "failed_retry";
    public static String scheduled_failed_cancel = "failed_cancel";

    public static int scheduled_notification_id = 121211;
    public static int scheduled_pi_id = 212122;

    public String getSourceFileJournalName() {
        return "settings.db-journal";
    }

    public String getHomeFileJournalName() {
        return "backup_j.db-journal";
    }

    /**
     * From Marshmallow the settings provider keeps its data in XML files, so "settings.db-backup"
     * is used as the database name; earlier versions read "settings.db" directly.
     */
    public String getSourceFileName() {
        String sourceFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sourceFile = "settings.db-backup";
        } else {
            sourceFile = "settings.db";
        }
        return sourceFile;
    }

    /*
    Write some specific names
     */
    public String getSettingsSecureFileName() {
        return "settings_secure.xml";
    }

    public String getSettingsSystemFileName() {
        return "settings_system.xml";
    }

    public String getSettingsGlobalFileName() {
        return "settings_global.xml";
    }

    public String getUserDictFileName() {
        return "user_dict.db";
    }

    public String getSourceDirJournal() {
        return dataDatabasesDir + File.separator
                + getSourceFileJournalName();
    }

    public String getSourceDirUserDict() {
        if (isNougat())
            return "/data/" + deviceProtectedUserDir(mContext) + "/com.android.providers.userdictionary/databases/user_dict.db";
        else
            return "/data/data/com.android.providers.userdictionary/databases/user_dict.db";
    }

    /**
     * For example, before Marshmallow with data directory "/data" this gives
     * "/data/data/com.android.providers.settings/databases/settings.db".
     */
    public String getSourceDir() {
        return dataDatabasesDir + File.separator
                + getSourceFileName();
    }

    public String getSourceDirGlobal() {
        // Depends on userDir, so it gives a usable path only on Marshmallow and later; otherwise
        // the path starts with the text "null".
        return userDir + File.separator + getSettingsGlobalFileName();
    }

    public String getSourceDirSecure() {
        return userDir + File.separator + getSettingsSecureFileName();
    }

    public String getSourceDirSystem() {
        return userDir + File.separator + getSettingsSystemFileName();
    }

    public String getFingerprintSettingsFileName() {
        return "settings_fingerprint.xml";
    }

    public String getSourceDirFingerPrint() {
        return userDir + File.separator + getFingerprintSettingsFileName();
    }

    public String getDataFilesDir() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    public String getDataSystemDir() {
        return mDataDir + "/system";
    }

    /**
     * Reports only whether the file exists; it does not check that the app may read it.
     */
    public boolean isAppOpsAvailable() {
        File file = new File(mAppOpsPath);
        return file.exists();
    }

    public String getBackupNetPolicyName() {
        return "netpolicy.xml";
    }

    public String getNetPolicyPath() {
        return mNetPolicyPath;
    }

    /**
     * Decides whether a backup folder matches the running Android version. From Marshmallow, all
     * three settings XML files must be present. Before Marshmallow, backup.db must exist and none
     * of the XML files may. For example, on Lollipop a folder holding backup.db and
     * settings_global.xml gives false.
     */
    public boolean isBackupCompatible(String name) {
        File database_global = new File(getHomeDirBackups() + File.separator + name + File.separator + getSettingsGlobalFileName());
        File database_secure = new File(getHomeDirBackups() + File.separator + name + File.separator + getSettingsSecureFileName());
        File database_system = new File(getHomeDirBackups() + File.separator + name + File.separator + getSettingsSystemFileName());
        File backupFile = new File(getHomeDirBackups() + File.separator + name + File.separator + getBackupFileName());
        if (isMarshmallow()) {
            return database_global.exists() && database_secure.exists() && database_system.exists();
        } else
            return backupFile.exists() & !database_global.exists() & !database_secure.exists() & !database_system.exists();
    }

    /**
     * Raw pixel size from the current display metrics, which follow the current orientation.
     */
    public int getScreenHeight() {
        return mResources.getDisplayMetrics().heightPixels;
    }

    public int getScreenWidth() {
        return mResources.getDisplayMetrics().widthPixels;
    }

    public String getSDCardPath() {
        return (ExternalStorage.getAllStorageLocations().get("sdCard").getAbsolutePath());
    }

    public boolean isProfilesAvailable() {
        File file = new File(mProfilesPath);
        return file.exists();
    }

    public String getProfilesDir() {
        return mProfilesPath;
    }

    public String getBackupProfilesName() {
        return "backup_profiles.xml";
    }

    /**
     * Returns a new dialog that is not yet shown; the caller must call show() and later dismiss
     * it. It cannot be cancelled by the back key or by an outside touch.
     */
    public ProgressDialog mDialog() {
        ProgressDialog mDialog = new ProgressDialog(mContext);
        mDialog.setTitle(mContext.getResources().getString(R.string.saving));
        mDialog.setMessage(mContext.getResources().getString(R.string.plwait));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

}
