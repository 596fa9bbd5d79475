/*
 * Robolectric tests of scheduled backups. The settings switch sets or cancels one RTC_WAKEUP alarm
 * aimed at AlarmReceiver. Firing that alarm's PendingIntent runs a backup into a folder ending in
 * "_scheduled", posts a notification and sets the next alarm, and a boot broadcast sets the stored
 * alarm again. Device.reset gives each test clean folders and inline AsyncTasks, so work started
 * by a send is finished once the main looper is idled.
 */
package com.brilelor.settingssaver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilelor.settingssaver.Schedule.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private Context context;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        Device.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(Global_vars.prefsName, Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Switches scheduling on in the settings and hands back the alarm it set. */
    private ShadowAlarmManager.ScheduledAlarm scheduleFromSettings() {
        // Goes through the real settings screen, so the switch's own handler sets the alarm;
        // exactly one alarm is expected.
        Device.click(Device.openSettings(), "scheduling_switch");
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        return set.get(0);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers the broadcast AlarmReceiver would get; idle runs its
        // work.
        alarm.operation.send();
        Device.idle();
    }

    private File[] scheduledBackups() {
        // Only folders made by the scheduler end in "_scheduled"; manual backups are left out.
        return Device.backups().listFiles((dir, name) -> name.endsWith("_scheduled"));
    }

    @Test
    public void schedulingSwitchSetsAndCancelsTheAlarm() {
        SettingsActivity settings = Device.openSettings();
        // The preferences expected to be enabled and disabled together with the switch.
        String[] keys = {"scheduling_rom", "scheduling_time", "scheduling_moment", "scheduling_auto_delete_"};
        Device.click(settings, "scheduling_switch");
        for (String key : keys) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
        assertTrue(prefs.getBoolean(Global_vars.settings_schedule_backups, false));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());
        // The first alarm is expected at 12:00 tomorrow, local time; dividing by 1000 drops only
        // the milliseconds, so the alarm must match to the second, including the seconds this
        // Calendar keeps from now.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        tomorrow.set(Calendar.MINUTE, 0);
        assertEquals(tomorrow.getTimeInMillis() / 1000, set.get(0).triggerAtTime / 1000);
        String when = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(set.get(0).triggerAtTime));
        // The summary gives the interval and then the next run in dd.MM.yyyy HH:mm.
        assertEquals("1 day, next backup: " + when, settings.findPreference("scheduling_time").getSummary());

        // A second click switches scheduling off: the listed preferences are disabled, the stored
        // flag is false and no alarm remains.
        Device.click(settings, "scheduling_switch");
        for (String key : keys) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        assertFalse(prefs.getBoolean(Global_vars.settings_schedule_backups, true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmBacksUpNotifiesAndSetsTheNextAlarm() throws Exception {
        Device.writeAllSettings(Device.users0());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleFromSettings();
        // The scheduled folder is named with the default ROM name stored in the preferences.
        String rom = prefs.getString(Global_vars.prefsDefaultROMName, null);
        fire(alarm);

        File[] made = scheduledBackups();
        assertEquals(1, made.length);
        assertTrue(made[0].getName().matches("backup_" + rom + "_\\d{8}_\\d{6}_scheduled"));
        assertTrue(new File(made[0], "settings_secure.xml").isFile());
        // The time of the last created backup is stored, within a minute of now.
        assertTrue(System.currentTimeMillis() - prefs.getLong(Global_vars.scheduled_last_backup_created, 0) < 60000);
        Notification posted = notifications.getNotification(0);
        assertEquals(context.getString(R.string.scheduling_backup_created_title),
                posted.extras.getString(Notification.EXTRA_TITLE));
        // The next alarm lies ahead and is the time stored in scheduled_millis, the value the boot
        // test relies on.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        assertEquals(next.triggerAtTime, prefs.getLong(Global_vars.scheduled_millis, 0));
    }

    @Test
    public void aRunThatSavesNothingOffersRetryAndCancel() throws Exception {
        // With no settings files in users/0 the run saves nothing and posts a failure notification
        // with two actions, Retry and Cancel.
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleFromSettings();
        fire(alarm);
        assertEquals(0, scheduledBackups().length);
        Notification failed = notifications.getNotification(Global_vars.scheduled_notification_id);
        assertEquals(context.getString(R.string.scheduling_failed_retry), failed.actions[0].title);
        assertEquals(context.getString(R.string.btn_cancel), failed.actions[1].title);

        // Cancel removes the notification without trying again.
        failed.actions[1].actionIntent.send();
        Device.idle();
        assertNull(notifications.getNotification(Global_vars.scheduled_notification_id));

        fire(alarm);
        failed = notifications.getNotification(Global_vars.scheduled_notification_id);
        // The files are written before Retry, so the retried run succeeds and the notification is
        // removed.
        Device.writeAllSettings(Device.users0());
        failed.actions[0].actionIntent.send();
        Device.idle();
        assertNull(notifications.getNotification(Global_vars.scheduled_notification_id));
        File[] made = scheduledBackups();
        assertEquals(1, made.length);
        assertTrue(made[0].getName(), made[0].getName().startsWith("backup_"
                + prefs.getString(Global_vars.prefsDefaultROMName, null) + "_"));
    }

    @Test
    public void autoDeleteKeepsTheNewestScheduledBackupsOnly() throws Exception {
        Device.writeAllSettings(Device.users0());
        // Three scheduled folders and one manual folder, with modification times rising by 1000000
        // ms in array order, so old[2] is the newest scheduled one.
        String[] old = {"backup_X_20200101_000000_scheduled", "backup_X_20200102_000000_scheduled",
                "backup_X_20200103_000000_scheduled", "backup_X_20200101_000000"};
        for (int i = 0; i < old.length; i++) {
            File folder = new File(Device.backups(), old[i]);
            Device.writeAllSettings(folder);
            folder.setLastModified(1000000000000L + i * 1000000L);
        }
        // Keep two: after the new run adds one, only it and old[2] remain among the scheduled
        // folders, and the manual folder stays.
        prefs.edit().putInt(Global_vars.settings_scheduled_auto_delete, 2).commit();
        fire(scheduleFromSettings());

        assertEquals(2, scheduledBackups().length);
        assertTrue(new File(Device.backups(), old[2]).exists());
        assertFalse(new File(Device.backups(), old[1]).exists());
        assertTrue(new File(Device.backups(), old[3]).exists());
    }

    @Test
    public void bootSetsTheStoredAlarmAgainWhileItLiesAhead() {
        long ahead = System.currentTimeMillis() + 3600000L;
        // Scheduling is on but the stored time is an hour in the past, so boot sets no alarm.
        prefs.edit().putBoolean(Global_vars.settings_schedule_backups, true)
                .putLong(Global_vars.scheduled_millis, System.currentTimeMillis() - 3600000L).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The stored time lies ahead but scheduling is off, so boot again sets no alarm.
        prefs.edit().putBoolean(Global_vars.settings_schedule_backups, false)
                .putLong(Global_vars.scheduled_millis, ahead).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With both conditions met, boot sets exactly one alarm at the stored time, aimed at
        // AlarmReceiver.
        prefs.edit().putBoolean(Global_vars.settings_schedule_backups, true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(ahead, alarms.getScheduledAlarms().get(0).triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.getScheduledAlarms().get(0).operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
