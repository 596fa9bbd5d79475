/*
 * Tests the preference screen in SettingsActivity by clicking preferences through Device helpers
 * and reading what lands in the SharedPreferences file named Global_vars.prefsName. Cases cover
 * theme choice and its use by later activities, and the folder chooser and where later backups are
 * written. Others cover pro-only options that store nothing, the custom density dialog's
 * number-or-minus-one rule, and the scheduled ROM name and auto-delete count. The last drives
 * BackupManager's list, share and delete. openSettings must run before click, choose and the
 * dialog checks, since they use the settings and prefs fields it sets.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Both fields are set by openSettings and replaced each time it runs, as in the theme loop.
     */
    private SettingsActivity settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.reset();
    }

    /**
     * This works before any activity is open, so tests can seed values before opening the screen.
     */
    private SharedPreferences settingsPrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Global_vars.prefsName, Context.MODE_PRIVATE);
    }

    private void openSettings() {
        settings = Device.openSettings();
        prefs = settingsPrefs();
    }

    private Preference click(String key) {
        return Device.click(settings, key);
    }

    /** Picks entry index in a ListPreference's dialog. */
    private void choose(String key, int index) {
        // The preference must be a ListPreference, or the cast fails. Its dialog's list view is
        // clicked at the given row index.
        ListPreference list = (ListPreference) click(key);
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        Device.idle();
    }

    private boolean restartPromptShown() {
        // Compares the latest dialog's message with the restart prompt text; toString is needed
        // because the message is a CharSequence.
        return settings.getString(R.string.dialog_restart).equals(Device.message(Device.dialog()).toString());
    }

    private boolean proDialogShown() {
        return settings.getString(R.string.available_pro_sum).equals(Device.message(Device.dialog()).toString());
    }

    @Test
    public void themeIsStoredAndUsedByEachActivityAtItsNextStart() {
        // Indexed by theme number: 0 is AppTheme, 1 is AppThemeDark and 2 is AppThemeWallpaper.
        int[] styles = {R.style.AppTheme, R.style.AppThemeDark, R.style.AppThemeWallpaper};
        // Counting down from 2 means each pass picks a different entry from the one stored by the
        // last pass.
        for (int theme = 2; theme >= 0; theme--) {
            openSettings();
            choose("theme", theme);
            // The -1 default makes a missing key fail instead of matching theme 0.
            assertEquals(theme, prefs.getInt(Global_vars.prefsTheme, -1));
            assertTrue(restartPromptShown());

            // Activities started after the choice carry the chosen style, and the restart prompt
            // shown just before does not stop that.
            assertEquals(styles[theme], Robolectric.setupActivity(ScreenSlidePagerActivity.class).getThemeResId());
            assertEquals(styles[theme], Robolectric.setupActivity(SettingsActivity.class).getThemeResId());
            assertEquals(styles[theme], Robolectric.setupActivity(BackupManager.class).getThemeResId());
        }
    }

    @Test
    public void folderChooserEntersGoesUpAndStoresTheChosenFolder() {
        File sd = ExternalStorage.getAllStorageLocations().get("sdCard");
        // Alpha holds a subfolder Inner; beta is empty.
        new File(sd, "Alpha/Inner").mkdirs();
        new File(sd, "beta").mkdirs();
        openSettings();
        Preference folder = settings.findPreference(settings.getString(R.string.homedir));
        // Before any choice, the summary shows Global_vars' home folder.
        assertEquals(new Global_vars(settings).getHomeDir(), folder.getSummary());

        click(settings.getString(R.string.homedir));
        AlertDialog chooser = Device.dialog();
        ListView list = (ListView) shadowOf(chooser).getView();
        // ".." comes first, then the folders under the sd card.
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("Alpha", list.getItemAtPosition(1));
        assertEquals("beta", list.getItemAtPosition(2));
        // Clicking Alpha at position 1 enters it, so Inner becomes position 1. The next clicks
        // take ".." back up, then beta at position 2.
        list.performItemClick(null, 1, 1);
        assertEquals("Inner", list.getItemAtPosition(1));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        // The stored path ends with a slash, and the summary shows the same text.
        String chosen = new File(sd, "beta").getAbsolutePath() + "/";
        assertEquals(chosen, prefs.getString("homedir", null));
        assertEquals(chosen, folder.getSummary());
        assertTrue(restartPromptShown());

        ScreenSlidePagerActivity main = Robolectric.setupActivity(ScreenSlidePagerActivity.class);
        Device.idle();
        main.findViewById(R.id.btn_save).performClick();
        Device.idle();
        // A launcher started after the choice writes its backup into beta/Backups. Exactly one
        // entry there shows the new folder was used.
        assertEquals(1, new File(sd, "beta/Backups").listFiles().length);
    }

    @Test
    public void proOnlyOptionsShowTheProDialogAndChangeNothing() {
        // Scheduled backups are turned on before the screen opens.
        settingsPrefs().edit().putBoolean(Global_vars.settings_schedule_backups, true).commit();
        openSettings();
        for (String key : new String[]{"settings_save_profiles", "settings_save_appops",
                "settings_save_accounts", "settings_save_keyboard"}) {
            SwitchPreference toggle = (SwitchPreference) click(key);
            assertTrue(key, proDialogShown());
            assertFalse(key, toggle.isChecked());
            assertFalse(key, prefs.getBoolean(key, false));
        }

        // Picking entry 3 shows the pro dialog, leaves the interval key unstored and keeps the
        // list's value at "1".
        choose("scheduling_time", 3);
        assertTrue(proDialogShown());
        assertFalse(prefs.contains(Global_vars.settings_scheduled_back_time_interval));
        assertEquals("1", ((ListPreference) settings.findPreference("scheduling_time")).getValue());

        click("scheduling_moment");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A time confirmed in the picker, 8:30 here, also ends at the pro dialog with no execution
        // time stored.
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(proDialogShown());
        assertFalse(prefs.contains(Global_vars.settings_scheduled_execution_time));
    }

    @Test
    public void customDensityStoresANumberOrMinusOneWithTheSwitch() {
        openSettings();
        String key = "settings_save_lcd_custom";
        DialogPreference density = (DialogPreference) click(key);
        Dialog dialog = density.getDialog();
        Switch toggle = Device.find(dialog.getWindow().getDecorView(), Switch.class);
        EditText field = Device.find(dialog.getWindow().getDecorView(), EditText.class);
        // With the switch on and 320 typed, confirming stores 320 and enabled true.
        toggle.setChecked(true);
        field.setText("320");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(320, prefs.getInt(Global_vars.settings_save_lcd_custom_value, 0));
        assertTrue(prefs.getBoolean(Global_vars.settings_save_lcd_custom_value_enabled, false));

        dialog = ((DialogPreference) click(key)).getDialog();
        field = Device.find(dialog.getWindow().getDecorView(), EditText.class);
        // Reopening fills the field with the stored number.
        assertEquals("320", field.getText().toString());
        // An empty field stores -1 and enabled false.
        field.setText("");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(-1, prefs.getInt(Global_vars.settings_save_lcd_custom_value, 0));
        assertFalse(prefs.getBoolean(Global_vars.settings_save_lcd_custom_value_enabled, true));

        dialog = ((DialogPreference) click(key)).getDialog();
        toggle = Device.find(dialog.getWindow().getDecorView(), Switch.class);
        field = Device.find(dialog.getWindow().getDecorView(), EditText.class);
        toggle.setChecked(true);
        field.setText("400");
        // Turning the switch off after typing 400 still stores -1 and false, so the switch's state
        // when OK is pressed decides.
        toggle.setChecked(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(-1, prefs.getInt(Global_vars.settings_save_lcd_custom_value, 0));
        assertFalse(prefs.getBoolean(Global_vars.settings_save_lcd_custom_value_enabled, true));

        dialog = ((DialogPreference) click(key)).getDialog();
        Device.find(dialog.getWindow().getDecorView(), Switch.class).setChecked(true);
        // 99999999999 is larger than the int maximum of 2147483647, and the stored value is -1.
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText("99999999999");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(-1, prefs.getInt(Global_vars.settings_save_lcd_custom_value, 0));
    }

    @Test
    public void scheduleNameAndAutoDeleteAreStoredAndShown() {
        settingsPrefs().edit().putBoolean(Global_vars.settings_schedule_backups, true).commit();
        openSettings();
        Preference rom = click("scheduling_rom");
        // The dialog's view is a LinearLayout with the name field at child 0 and its button at
        // child 1.
        LinearLayout layout = (LinearLayout) shadowOf(Device.dialog()).getView();
        EditText name = (EditText) layout.getChildAt(0);
        Button ok = (Button) layout.getChildAt(1);
        // "my rom" holds a space, so pressing OK toasts space_error and the dialog stays open.
        name.setText("my rom");
        ok.performClick();
        assertEquals(settings.getString(R.string.space_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.dialog().isShowing());
        name.setText("Nightly");
        ok.performClick();
        // "Nightly" has no space, so it is stored under prefsDefaultROMName and shown as the
        // summary.
        assertEquals("Nightly", prefs.getString(Global_vars.prefsDefaultROMName, null));
        assertEquals("Nightly", rom.getSummary());

        // Entry 3 stores the number 3, and the summary reads "Keep the 3 newest scheduled
        // backups". Entry 0 stores 0 and shows the deactivated text.
        choose("scheduling_auto_delete_", 3);
        assertEquals(3, prefs.getInt(Global_vars.settings_scheduled_auto_delete, -1));
        assertEquals("Keep the 3 newest scheduled backups",
                settings.findPreference("scheduling_auto_delete_").getSummary());
        choose("scheduling_auto_delete_", 0);
        assertEquals(0, prefs.getInt(Global_vars.settings_scheduled_auto_delete, -1));
        assertEquals(settings.getString(R.string.settings_auto_delete_deactivate),
                settings.findPreference("scheduling_auto_delete_").getSummary());
    }

    @Test
    public void backupManagerListsDeletesAndShares() throws Exception {
        // Backups are written in the order b, A, c; the manager lists them as A_one, b_two,
        // c_three.
        for (String name : new String[]{"b_two", "A_one", "c_three"}) {
            Device.writeAllSettings(new File(Device.backups(), name));
        }
        openSettings();
        click("delbak");
        // Clicking delbak starts BackupManager, which is built here from that started intent.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        BackupManager manager = Robolectric.buildActivity(BackupManager.class, intent).setup().get();
        ListView list = manager.getListView();
        assertEquals("A_one", list.getItemAtPosition(0));
        assertEquals("b_two", list.getItemAtPosition(1));
        assertEquals("c_three", list.getItemAtPosition(2));

        // A long click on position 1 (b_two), then the positive button, starts a chooser. The send
        // intent inside it carries b_two's folder as its EXTRA_STREAM.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Device.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(Device.backups(), "b_two"), new File(stream.getPath()));

        // Delete with nothing checked only toasts no_items.
        manager.findViewById(R.id.button).performClick();
        assertEquals(manager.getString(R.string.no_items), ShadowToast.getTextOfLatestToast());

        // Checking positions 0 and 2 (A_one, c_three) deletes both with the plural toast, leaving
        // b_two on disk and one list row.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        manager.findViewById(R.id.button).performClick();
        Device.idle();
        assertEquals(manager.getString(R.string.toast_deletedmulti), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"b_two"}, Device.backups().list());
        assertEquals(1, list.getCount());

        // b_two is now position 0; deleting one item uses the singular toast and empties the list.
        list.setItemChecked(0, true);
        manager.findViewById(R.id.button).performClick();
        Device.idle();
        assertEquals(manager.getString(R.string.toast_deleted1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }
}
