/*
 * Runs scheduled settings backups when its alarm fires, then arms the next one. onReceive stores
 * the context and preferences in fields. It then starts a Backup task; for the retry and cancel
 * actions of the failure notification, it first clears that notification. Backup makes a
 * timestamped folder on the main thread, copies settings files into it with root on a worker
 * thread, and then, back on the main thread, judges the result by whether the folder holds any
 * file. It posts a success or failure notification, may prune old scheduled backups, and calls
 * setAlarm. setAlarm and Backup read the preference fields, so onReceive must fill them before
 * either runs.
 */
package com.brilelor.settingssaver.Schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.brilelor.settingssaver.FileUtils;
import com.brilelor.settingssaver.Global_vars;
import com.brilelor.settingssaver.R;
import com.brilelor.settingssaver.ScreenSlidePageFragment1;
import com.brilelor.settingssaver.ScreenSlidePagerActivity;
import com.stericson.roottools.RootTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import static com.brilelor.settingssaver.Global_vars.*;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive call; setAlarm uses it to build the alarm intent and reach
     * AlarmManager, while Backup keeps its own copy of the context.
     */
    private Context mContext;
    /**
     * Preferences file named by prefsName; it holds the schedule time and interval, which items to
     * save and the auto-delete limit, and both setAlarm and Backup read it.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Editor for mSharedPrefs, used to record the next alarm time and the time of the last
     * successful backup; it stays null if the preferences object is null.
     */
    private SharedPreferences.Editor editor;



    @Override
    public void onReceive(Context context, Intent intent) {

        mSharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (mSharedPrefs != null)
            editor = mSharedPrefs.edit();

        mContext = context;
        // The ROM name becomes part of the backup folder name, while the item flags are read from
        // preferences rather than from the intent's extras.
        String rom_name = intent.getStringExtra(scheduled_intent_rom_name);
        boolean saveAppOps = mSharedPrefs.getBoolean(settings_save_appops,false);
        boolean saveProfiles = mSharedPrefs.getBoolean(settings_save_profiles,false);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The retry and cancel actions come from the buttons on the failure notification built in
        // onPostExecute; any other action, including the plain alarm intent from setAlarm or
        // BootReceiver, counts as a scheduled run.
        if(scheduled_failed_retry.equals(intent.getAction())){
            // Retry removes the failure notice and runs a fresh backup, which ends by arming the
            // next alarm again; because it is the same PendingIntent, the new alarm replaces the
            // earlier one.
            notificationManager.cancel(scheduled_notification_id);

            new Backup(context,rom_name,saveAppOps,saveProfiles).execute();

        }
        else if(scheduled_failed_cancel.equals(intent.getAction())){

            // Cancel only dismisses the notice: no backup runs, and the next alarm, already armed
            // by the failed run, stays in place.
            notificationManager.cancel(scheduled_notification_id);
        }
        else {

            new Backup(context,rom_name,saveAppOps,saveProfiles).execute();
        }

    }


    /**
     * Arms a one-shot wake-up alarm for the next backup, interval days from now at the stored hour
     * and minute. It records that time in scheduled_millis so BootReceiver can restore it after a
     * reboot. Example: now is day 100 at 14:05, interval 2 and stored time 3:30, which gives day
     * 102 at 03:30, with seconds and milliseconds carried over from now.
     */
    private void setAlarm() {
        Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
        alarmIntent.putExtra(scheduled_intent_rom_name,mSharedPrefs.getString(prefsDefaultROMName,"ROM"));
        alarmIntent.putExtra(scheduled_intent_appops,mSharedPrefs.getBoolean(settings_save_appops,false));
        alarmIntent.putExtra(scheduled_intent_profiles,mSharedPrefs.getBoolean(settings_save_profiles,false));
        // Same request code and target class as BootReceiver uses, so FLAG_UPDATE_CURRENT
        // refreshes the extras on that one PendingIntent and a new alarm replaces any pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, scheduled_Backup_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Calendar cal1 = Calendar.getInstance();
        cal1.clear();

        cal1.setTimeInMillis(System.currentTimeMillis());

        // Interval counts days and defaults to 1 when unset.
        int interval = mSharedPrefs.getInt(settings_scheduled_back_time_interval,1);

        // Calendar is lenient by default, so a day past the end of the year rolls over: day 365
        // plus 1 in a 365-day year becomes the first day of the next year.
        cal1.set(Calendar.DAY_OF_YEAR, cal1.get(Calendar.DAY_OF_YEAR)+ interval);

        // Without a stored hour or minute the current one is kept, so the alarm falls exactly
        // interval days after now.
        cal1.set(Calendar.HOUR_OF_DAY, mSharedPrefs.getInt(scheduled_hour_of_day, cal1.get(Calendar.HOUR_OF_DAY)));

        cal1.set(Calendar.MINUTE, mSharedPrefs.getInt(scheduled_minute, cal1.get(Calendar.MINUTE)));

        editor.putLong(scheduled_millis,cal1.getTimeInMillis()).apply();


        AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
        // One-shot alarm for the next scheduled backup
        am.set(AlarmManager.RTC_WAKEUP,cal1.getTimeInMillis(),pendingIntent);
    }

    /**
     * Performs one backup run. onPreExecute builds and creates the folder, doInBackground copies
     * files and counts outcomes, and onPostExecute notifies, prunes and reschedules. Fields
     * written in the earlier steps are read in the later ones.
     */
    private class Backup extends AsyncTask<Void,Void,Void>{

        private Context mContext;
        private Resources mResources;
        File backupFolderPath;
        private String homefile;
        private String homedir;
        private String profileHome;
        private String logdir;
        private File mHomedir;
        private String sourceFile;
        private String mAppOpsDir;
        private String profileDir;
        private String backupFolder;
        private String homeDirBackups;
        private String rom_name;
        private Global_vars global_vars;
        boolean saveProfiles;
        boolean saveAppOps;
        boolean saveLcd;
        boolean saveKeyboard;
        boolean saveAccounts;
        boolean mIsRootAccess;
        /**
         * Holds the result of the latest copy only; each step overwrites it before passing it to
         * countOn.
         */
        boolean mIsSuccess = false;
        /**
         * Number of items attempted, raised by one per countOn call.
         */
        int backupCount = 0;
        /**
         * Labels of the items whose copy reported failure, in the order they were tried.
         */
        ArrayList<String>failedBackups = new ArrayList<String>();

        /**
         * Takes the ROM name and two flags from onReceive and the other flags straight from
         * preferences; onPreExecute reads all five flags again before the run.
         */
        public Backup(Context mContext, String rom_name, boolean saveAppOps, boolean saveProfiles) {
            this.mContext = mContext;
            global_vars = new Global_vars(mContext);
            mResources = mContext.getResources();
            this.rom_name = rom_name;
            this.saveAppOps = saveAppOps;
            this.saveProfiles = saveProfiles;
            this.saveKeyboard = mSharedPrefs.getBoolean(settings_save_keyboard,true);
            this.saveLcd = mSharedPrefs.getBoolean(settings_save_lcd,true);
            this.saveAccounts = mSharedPrefs.getBoolean(settings_save_accounts,false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date date = new Date();
            // A second-resolution yyyyMMdd_HHmmss stamp keeps folders from separate runs apart and
            // makes their names sort by time.
            String date_time_stamp = dateFormat.format(date);



            homeDirBackups = global_vars.getHomeDirBackups();

            // The _scheduled suffix marks the folder as made by this receiver; the auto-delete
            // step in onPostExecute picks out folders by that ending.
            backupFolder = "backup_" + rom_name + "_" + date_time_stamp + "_scheduled";

            backupFolderPath = new File(homeDirBackups + File.separator + backupFolder);

            // Reading the flags again here means settings changed since the receiver fired are the
            // ones used.
            saveProfiles = mSharedPrefs.getBoolean(settings_save_profiles,false);
            saveAppOps = mSharedPrefs.getBoolean(settings_save_appops,false);
            saveLcd = mSharedPrefs.getBoolean(settings_save_lcd,true);
            saveAccounts = mSharedPrefs.getBoolean(settings_save_accounts,true);
            saveKeyboard = mSharedPrefs.getBoolean(settings_save_keyboard,true);

            homefile = global_vars.getBackupFileName();
            homedir = global_vars.getHomeDir();
            profileHome = global_vars.getBackupProfilesName();
            logdir = global_vars.getLogDir();
            sourceFile = global_vars.getSourceDir();
            mAppOpsDir = global_vars.getAppOpsPath();
            profileDir = global_vars.getProfilesDir();


            // Spaces are stripped from the home path before the directory is created.
            homedir = homedir.replace(" ", "");
            mHomedir = new File(homedir);
            if (!mHomedir.exists()) {
                mHomedir.mkdirs();
            }


            // The Backups directory is made under the home directory when absent, then this run's
            // own folder inside it.
            if (!new File(homeDirBackups).exists()) {
                FileUtils.createDir(homedir, "Backups");
            }
            if (!backupFolderPath.exists()) {
                FileUtils.createDir(backupFolderPath.getAbsolutePath(), "");
            }


        }


        @Override
        protected Void doInBackground(Void... params) {

            // The folders are checked again on the worker thread in case onPreExecute did not
            // manage to create them.
            if (!mHomedir.exists()) {
                mHomedir.mkdirs();
            }
            if (!backupFolderPath.exists()) {
                backupFolderPath.mkdir();
            }

            // If external storage is not writable nothing is copied, so the folder stays empty and
            // onPostExecute treats the run as failed.
            if (ScreenSlidePageFragment1.isExternalStorageWritable()) {

                // /data is remounted read-write through root before the copies from under it.
                com.stericson.roottools.RootTools.remount("/data/", "rw");

                // Before Marshmallow a single settings source file is copied; from Marshmallow on,
                // the global, system and secure files further down are copied instead.
                if(!Global_vars.isMarshmallow()) {
                    mIsSuccess = com.stericson.roottools.RootTools
                            .copyFile(sourceFile, backupFolderPath.getAbsolutePath() + File.separator + homefile, true, false);
                    Log.i("SettingsBackup",sourceFile + "    " + backupFolderPath.getAbsolutePath() + File.separator + homefile);
                    countOn(mIsSuccess,"Main Settings");
                }

                // The gestures and net policy files are copied only when present, while both
                // settings-app files are always attempted.
                if(Global_vars.mGesturesAnywhere.exists())
                {
                    mIsSuccess = com.stericson.roottools.RootTools
                            .copyFile(Global_vars.mGesturesAnywhere.getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + mGesturesBackupName, true, false);
                    Log.i("SettingsBackup", Global_vars.mGesturesAnywhere.getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + mGesturesBackupName);
                    countOn(mIsSuccess,"Gestures Anywhere");
                }

                mIsSuccess = com.stericson.roottools.RootTools
                        .copyFile(global_vars.getSettingsAppBackupFile().getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + settingsAppBackupName, true, false);
                Log.i("SettingsBackup",global_vars.getSettingsAppBackupFile().getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + settingsAppBackupName);
                countOn(mIsSuccess,"Specific Settings");

                mIsSuccess = com.stericson.roottools.RootTools
                        .copyFile(Global_vars.settingsAppBackupFileUser0.getAbsolutePath(), backupFolderPath.getAbsolutePath() + File.separator + settingsAppBackupNameUser0, true, false);
                Log.i("SettingsBackup",Global_vars.settingsAppBackupFileUser0.getAbsolutePath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + settingsAppBackupNameUser0);
                countOn(mIsSuccess,"User specific Settings");

                if(new File(global_vars.getNetPolicyPath()).exists()) {
                    mIsSuccess = com.stericson.roottools.RootTools
                            .copyFile(global_vars.getNetPolicyPath(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getBackupNetPolicyName(), true, false);
                    Log.i("SettingsBackup",global_vars.getNetPolicyPath() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getBackupNetPolicyName());
                    countOn(mIsSuccess,"Net Policy");
                }

                if (isMarshmallow()) {
                    mIsSuccess = com.stericson.roottools.RootTools
                            .copyFile(global_vars.getSourceDirGlobal(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsGlobalFileName(), false, false);
                    countOn(mIsSuccess, "Global Settings");

                    mIsSuccess = com.stericson.roottools.RootTools
                            .copyFile(global_vars.getSourceDirSystem(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSystemFileName(), false, false);
                    countOn(mIsSuccess, "System Settings");

                    mIsSuccess = com.stericson.roottools.RootTools
                            .copyFile(global_vars.getSourceDirSecure(), backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSecureFileName(), false, false);
                    countOn(mIsSuccess, "Secure Settings");

                    Log.i("SettingsBackup",global_vars.getSourceDirGlobal() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsGlobalFileName());
                    Log.i("SettingsBackup",global_vars.getSourceDirSystem() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSystemFileName());
                    Log.i("SettingsBackup",global_vars.getSourceDirSecure() + "    " + backupFolderPath.getAbsolutePath() + File.separator + global_vars.getSettingsSecureFileName());


                }

                // LCD density is saved as a single extracted property rather than as the whole
                // build.prop.
                if(saveLcd){
                    mIsSuccess = backupLcdDensity();
                    countOn(mIsSuccess, "LCD Density");
                }


                mIsRootAccess = com.stericson.roottools.RootTools.isRootAvailable();
                mIsRootAccess = com.stericson.roottools.RootTools.isAccessGiven();

            }
            return null;
        }



        /**
         * Copies /system/build.prop into the backup folder, loads it as Java properties and writes
         * only lcdProperty, as key=value, into lcdDensityFileName, then deletes the copy. It
         * returns false on a read or write failure, leaving behind whatever was written so far. If
         * the key is absent, getProperty gives null and the file holds the text null after the
         * equals sign.
         */
        private boolean backupLcdDensity() {
            String lcdFilePath = backupFolderPath.getPath() + File.separator + "build.prop";
            String lcdDensityPath = backupFolderPath.getPath() + File.separator + lcdDensityFileName;

            com.stericson.roottools.RootTools
                    .copyFile("/system/build.prop", lcdFilePath, true, false);


            Properties prop = new Properties();
            FileInputStream in = null;
            // load a properties file

            try {
                in = new FileInputStream(new File(lcdFilePath));
                prop.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();

                return false;
            }

            String densityProperty = prop.getProperty(lcdProperty);

            // Write density to the backup file
            FileWriter fw = null;

            try {
                File log = new File(lcdDensityPath);
                fw = new FileWriter(log);
                fw.write(lcdProperty + "=" + densityProperty);
                fw.close();

            } catch (IOException e2) {
                e2.printStackTrace();

                return false;
            }
            File buildProp = new File(lcdFilePath);
            buildProp.delete();

            return true;
        }

        /**
         * Records one attempted item; the parameter shadows the field of the same name, so the
         * field is not changed here.
         */
        private void countOn(boolean mIsSuccess, String backup) {
            backupCount++;
            if(!mIsSuccess)
                failedBackups.add(backup);

        }


        /**
         * Success is judged by whether the folder holds at least one file, not by failedBackups,
         * so a run in which any single copy worked is reported as created.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // Both the success and failure notices open the main pager activity when tapped.
            Intent notificationIntent = new Intent(mContext, ScreenSlidePagerActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, scheduled_pi_id,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notBuilder = new Notification.Builder(mContext);

            File[] backupFiles = backupFolderPath.listFiles();
            if(backupFiles != null && backupFiles.length > 0) {

                Toast.makeText(mContext, mResources.getString(R.string.scheduling_backup_created_title), Toast.LENGTH_LONG).show();
                // The time of the last successful backup is saved only on this path.
                editor.putLong(scheduled_last_backup_created,Calendar.getInstance().getTimeInMillis()).apply();
                notBuilder.setContentTitle(mContext.getString(R.string.scheduling_backup_created_title))
                        .setContentText(mContext.getString(R.string.scheduling_backup_created_message))
                        .setSmallIcon(R.drawable.notif)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                Notification notification;

                // BigTextStyle exists from Jelly Bean on; older systems fall back to the
                // deprecated getNotification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = new Notification.BigTextStyle(notBuilder)
                            .bigText(mContext.getString(R.string.scheduling_backup_created_message))
                            .build();
                } else {
                    notification = notBuilder.getNotification();

                }

                // Success uses id 0, separate from scheduled_notification_id, so a success does
                // not replace a pending failure notice, and retry or cancel clear only the failure
                // one.
                int notifId = 0;
                notManager.notify(notifId, notification);

                //Automatic deleting old backups:

                boolean autoDelete = mSharedPrefs.getInt(settings_scheduled_auto_delete,0) !=0;
                // The auto-delete preference doubles as the limit: 0 turns it off, and any other
                // value is how many scheduled backups to keep, the one just made included.
                if(autoDelete){

                    File [] files = new File(global_vars.getHomeDirBackups()).listFiles();
                    ArrayList<File>fileArray = new ArrayList(Arrays.asList(files));
                    // Only folders whose names end in scheduled stay in the list, so backups made
                    // by hand are never pruned.
                    for (Iterator<File> iter = fileArray.iterator(); iter.hasNext(); ) {
                        File file = iter.next();
                        if(!file.getName().endsWith("scheduled")) {
                            iter.remove();
                            fileArray.remove(file);
                        }
                    }

                    int maxBackup = mSharedPrefs.getInt(settings_scheduled_auto_delete, 0);

                    if(fileArray.size() > maxBackup){


                        // Newest backups first
                        Collections.sort(fileArray, new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                if (f1.lastModified() > f2.lastModified()) {
                                    return -1;
                                }
                                else if(f1.lastModified() < f2.lastModified()) {
                                    return 1;
                                }
                                else {
                                    return 0;
                                }
                            }
                        });

                        // After the newest-first sort, entries from index maxBackup onward are the
                        // oldest and are deleted with root. Example: a limit of 3 with 5 scheduled
                        // folders deletes the two oldest, at indexes 3 and 4.
                        for(int i = 0; i < fileArray.size(); i++){
                            if (i>=maxBackup){
                                RootTools.deleteFileOrDirectory(fileArray.get(i).getAbsolutePath(), true);
                            }
                        }


                    }
                }

            }
            else {

                // The empty folder is removed so a failed run leaves no empty folder among the
                // backups.
                RootTools.deleteFileOrDirectory(backupFolderPath.getAbsolutePath(), true);

                Intent retryIntent = new Intent(mContext, AlarmReceiver.class);
                retryIntent.setAction(scheduled_failed_retry);
                // Retry carries the ROM name so the repeated backup keeps the same folder prefix;
                // the item flags are read from preferences again.
                retryIntent.putExtra(scheduled_intent_rom_name, rom_name);

                Intent cancelIntent = new Intent(mContext, AlarmReceiver.class);
                cancelIntent.setAction(scheduled_failed_cancel);

                // Both use the same request code, but their different actions make Android treat
                // them as separate PendingIntents, so neither overwrites the other.
                PendingIntent pendingRetry = PendingIntent.getBroadcast(mContext, scheduled_pi_id,
                        retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pendingCancel = PendingIntent.getBroadcast(mContext, scheduled_pi_id,
                        cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                notBuilder.setContentTitle(mContext.getString(R.string.app_name))
                        .setContentText(mContext.getString(R.string.scheduling_backup_failed_notification_old))
                        .setSmallIcon(R.drawable.notif)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        ;


                Notification notification;

                // Action buttons are added only from Jelly Bean on, so on older systems the
                // failure notice offers no retry or cancel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notBuilder.addAction(R.drawable.ic_action_cached,
                            mContext.getString(R.string.scheduling_failed_retry),pendingRetry);
                    notBuilder.addAction(R.drawable.ic_navigation_close,
                            mContext.getString(R.string.btn_cancel),pendingCancel);

                    notification = new Notification.BigTextStyle(notBuilder)
                            .bigText(mContext.getString(R.string.scheduling_backup_failed_notification_new))
                            .build();
                } else {
                    notification = notBuilder.getNotification();
                }

                // Posted under scheduled_notification_id, the id that onReceive cancels for retry
                // and cancel.
                notManager.notify(scheduled_notification_id, notification);

            }

            // The next alarm is armed after success and failure alike, so the schedule goes on
            // either way.
            setAlarm();
        }

    }

}
