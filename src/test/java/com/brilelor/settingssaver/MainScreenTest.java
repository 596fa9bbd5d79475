/*
 * Robolectric tests of the Save and Restore pages, run against Device's fake /data and backup
 * folders. Each test starts the activity afresh after Device.reset, clicks the real buttons, idles
 * the main looper, and then checks the copied files, the toast and the dialog message. The cases
 * cover the ROM spinner, saving, sharing a zip, listing and restoring backups, root checks, the
 * menu and the social buttons.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.stericson.roottools.RootTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ScreenSlidePagerActivity activity;

    @Before
    public void setUp() {
        Device.reset();
    }

    /**
     * Each call builds a new activity, so a second start sees what the first left in the
     * preferences and on disk.
     */
    private ScreenSlidePagerActivity start() {
        activity = Robolectric.setupActivity(ScreenSlidePagerActivity.class);
        Device.idle();
        return activity;
    }

    /**
     * The Restore page is looked up by fragment type, not by pager position.
     */
    private View restorePage() {
        return Device.page(activity, ScreenSlidePageFragment2.class).getView();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void romNamesAreSortedAndANewNameIsAddedSelectedAndKept() {
        start();
        Spinner spinner = activity.findViewById(R.id.spinnerRoms);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add((String) spinner.getItemAtPosition(i));
        }
        // The last entry must be "Add.."; it is removed so the remaining names can be checked for
        // case-insensitive order.
        assertEquals("Add..", names.remove(names.size() - 1));
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);

        // Choosing "Add.." opens a dialog whose layout holds the name field as child 0 and its OK
        // button as child 1.
        spinner.setSelection(spinner.getCount() - 1);
        Device.idle();
        AlertDialog dialog = Device.dialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        EditText input = (EditText) layout.getChildAt(0);
        Button ok = (Button) layout.getChildAt(1);
        input.setText("My ROM");
        ok.performClick();
        // A name with a space is refused with a toast, and the dialog stays open.
        assertEquals(activity.getString(R.string.space_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        input.setText("MyRom");
        ok.performClick();
        Device.idle();
        assertFalse(dialog.isShowing());
        assertEquals("MyRom", spinner.getSelectedItem());
        assertEquals("Add..", spinner.getItemAtPosition(spinner.getCount() - 1));

        // After a restart the added name is still listed and still selected.
        start();
        spinner = activity.findViewById(R.id.spinnerRoms);
        assertEquals("MyRom", spinner.getSelectedItem());

        spinner.setSelection(spinner.getCount() - 1);
        Device.idle();
        layout = (LinearLayout) shadowOf(Device.dialog()).getView();
        // Pressing OK on a fresh dialog without typing a name puts the selection back at position
        // 0.
        layout.getChildAt(1).performClick();
        Device.idle();
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void saveCopiesTheSettingsFilesAndNamesWhatFailed() throws Exception {
        Device.writeAllSettings(Device.users0());
        start();
        String rom = (String) ((Spinner) activity.findViewById(R.id.spinnerRoms)).getSelectedItem();
        activity.findViewById(R.id.btn_save).performClick();
        Device.idle();

        // One save makes exactly one folder, named backup_<rom>_ followed by 8 digits, "_" and 6
        // digits, holding byte-identical copies of the three settings files.
        File[] made = Device.backups().listFiles();
        assertEquals(1, made.length);
        assertTrue(made[0].getName().matches("backup_" + rom + "_\\d{8}_\\d{6}"));
        for (String table : new String[]{"global", "system", "secure"}) {
            String name = "settings_" + table + ".xml";
            assertEquals(read(new File(Device.users0(), name)), read(new File(made[0], name)));
        }
        String message = Device.message(Device.dialog()).toString();
        // The summary starts with "1 of 4 backups" and lists LCD Density as failed; the message is
        // passed to assertTrue so a failure prints the whole text.
        assertTrue(message, message.startsWith("1 of 4 backups"));
        assertTrue(message, message.endsWith("Failed Backups:\nLCD Density\n"));
        Spinner restoreList = restorePage().findViewById(R.id.spinner);
        // The Restore page's list is refreshed and selects the new folder.
        assertEquals(made[0].getName(), restoreList.getSelectedItem());

        // With storage unmounted, the named failure is the backup folder itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.btn_save).performClick();
        Device.idle();
        message = Device.message(Device.dialog()).toString();
        assertTrue(message, message.endsWith("Failed Backups:\nBackup Folder\n"));
    }

    @Test
    public void shareZipsTheNewBackupAndOffersIt() throws Exception {
        Device.writeAllSettings(Device.users0());
        start();
        // Turning LCD density saving off lets the save fully succeed, shown by the success toast;
        // the result dialog's positive button then shares the backup.
        activity.getSharedPreferences(Global_vars.prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(Global_vars.settings_save_lcd, false).commit();
        activity.findViewById(R.id.btn_save).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.success_saved), ShadowToast.getTextOfLatestToast());
        File folder = Device.backups().listFiles()[0];
        // This file is added only after the save, so finding it in the zip shows the zip is built
        // at share time from the whole tree, nested folders included.
        Device.writeSettings(new File(folder, "users/0"), "ssaid", "id=1");
        Device.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is written beside the folder as <folder>.zip and offered through a chooser that
        // wraps an ACTION_SEND intent.
        assertEquals(folder.getPath() + ".zip", stream.getPath());
        try (ZipFile zip = new ZipFile(stream.getPath())) {
            assertNotNull(zip.getEntry(folder.getName() + "/settings_global.xml"));
            assertNotNull(zip.getEntry(folder.getName() + "/users/0/settings_ssaid.xml"));
            // Four entries: the three settings files plus the added users/0 file, each path
            // starting with the folder's name.
            assertEquals(4, zip.size());
        }
    }

    @Test
    public void restorePageListsNonEmptyBackupsNewestFirst() throws Exception {
        start();
        Spinner list = restorePage().findViewById(R.id.spinner);
        // With no backups, the list shows only the no-backups text.
        assertEquals(activity.getString(R.string.no_backups), list.getSelectedItem());

        File older = new File(Device.backups(), "backup_A_20200101_000000");
        File newer = new File(Device.backups(), "backup_B_20210101_000000");
        Device.writeAllSettings(older);
        Device.writeAllSettings(newer);
        // The list is ordered by modification time, not by name; newer's time is set 100000000000
        // ms later than older's, so newer comes first.
        older.setLastModified(1000000000000L);
        newer.setLastModified(1100000000000L);
        // A folder with no files in it is left out of the list, hence the count of 2.
        new File(Device.backups(), "empty").mkdirs();
        start();
        list = restorePage().findViewById(R.id.spinner);
        assertEquals(2, list.getCount());
        assertEquals(newer.getName(), list.getItemAtPosition(0));
        assertEquals(older.getName(), list.getItemAtPosition(1));
    }

    @Test
    public void restoreCopiesACompatibleBackupBackAndOffersAReboot() throws Exception {
        File backup = new File(Device.backups(), "backup_A_20200101_000000");
        Device.writeAllSettings(backup);
        // A differing global value in /data makes the copy back visible.
        Device.writeSettings(Device.users0(), "global", "adb_enabled=0");
        start();
        restorePage().findViewById(R.id.btn_save).performClick();
        Device.idle();

        // After the restore, the three files in users/0 are byte-identical to the backup's.
        for (String table : new String[]{"global", "system", "secure"}) {
            String name = "settings_" + table + ".xml";
            assertEquals(read(new File(backup, name)), read(new File(Device.users0(), name)));
        }
        assertEquals(activity.getString(R.string.success_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.reboot_sum), Device.message(Device.dialog()));
    }

    @Test
    public void restoreRefusesAnIncompatibleBackupAndFailsWithoutRootOrCopies() throws Exception {
        File backup = new File(Device.backups(), "backup_A_20200101_000000");
        // A backup holding only the global file is refused as incompatible, and the file in /data
        // is left unchanged.
        Device.writeSettings(backup, "global", "adb_enabled=1");
        Device.writeSettings(Device.users0(), "global", "adb_enabled=0");
        String before = read(new File(Device.users0(), "settings_global.xml"));
        start();
        restorePage().findViewById(R.id.btn_save).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.backup_not_compatible), Device.message(Device.dialog()));
        assertEquals(before, read(new File(Device.users0(), "settings_global.xml")));

        Device.writeAllSettings(backup);
        // Without root access, a complete backup still fails with a fixed message and leaves the
        // file unchanged.
        RootTools.accessGiven = false;
        restorePage().findViewById(R.id.btn_save).performClick();
        Device.idle();
        assertEquals("Failed, no root access.", Device.message(Device.dialog()));
        assertEquals(before, read(new File(Device.users0(), "settings_global.xml")));

        RootTools.accessGiven = true;
        // With root but no users/0 folder, the restore shows the generic failure text.
        Device.deleteTree(Device.users0());
        restorePage().findViewById(R.id.btn_save).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.failed), Device.message(Device.dialog()));
    }

    @Test
    public void startWithoutRootShowsTheRootNotice() {
        // Set before start, so the activity sees the missing root when it starts and shows the
        // notice.
        RootTools.rootAvailable = false;
        start();
        assertEquals(activity.getString(R.string.dialog_root), Device.message(Device.dialog()));
    }

    @Test
    public void menuAndSocialButtons() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.credits);
        assertEquals(activity.getString(R.string.credits_sum), Device.message(Device.dialog()));

        // Each social button starts an ACTION_VIEW intent; only the host of its URI is checked.
        activity.findViewById(R.id.gp1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("plus.google.com", view.getData().getHost());
        activity.findViewById(R.id.fb1).performClick();
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("www.facebook.com", view.getData().getHost());
    }
}
