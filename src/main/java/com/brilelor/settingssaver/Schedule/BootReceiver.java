/*
 * Restores the scheduled backup alarm after boot, since alarms set with AlarmManager do not
 * survive a reboot. When scheduling is enabled, it rebuilds the broadcast PendingIntent that
 * AlarmReceiver.setAlarm uses and arms it for the time stored in scheduled_millis, but only if
 * that time is still ahead.
 */
package com.brilelor.settingssaver.Schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import static com.brilelor.settingssaver.Global_vars.*;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences mSharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        boolean isSchedule = mSharedPrefs.getBoolean(settings_schedule_backups, false);


        if (isSchedule) {

            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra(scheduled_intent_rom_name,mSharedPrefs.getString(prefsDefaultROMName,"ROM"));
            alarmIntent.putExtra(settings_save_appops,mSharedPrefs.getBoolean(settings_save_appops,false));
            alarmIntent.putExtra(scheduled_intent_profiles,mSharedPrefs.getBoolean(settings_save_profiles,false));
            // Same request code and target class as setAlarm, so this matches the alarm that
            // receiver arms.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scheduled_Backup_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            //Use AlarmManager to bring the alarm into effect.
            AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

            Calendar alarmCalendar = Calendar.getInstance();
            // Defaulting to now makes a missing value fail the strictly-greater test below, so no
            // alarm is set; a stored time that has already passed is skipped the same way.
            long backUpAt = mSharedPrefs.getLong(scheduled_millis, alarmCalendar.getTimeInMillis());

            // Only restore alarms that are still in the future
            if(backUpAt>alarmCalendar.getTimeInMillis()){

                editor.putLong(scheduled_millis,backUpAt).apply();
                am.set(AlarmManager.RTC_WAKEUP,backUpAt,pendingIntent);
            }

        }
    }
}
