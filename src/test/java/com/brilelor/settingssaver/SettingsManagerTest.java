/*
 * Tests the settings manager screen, which is opened from the Restore page's Edit button and shows
 * one backup's settings tables in tabs. setUp writes a backup folder holding three tables: global
 * with three settings, an empty system table, and secure with one setting. open() rebuilds the
 * screen from the intent that the launcher started, so each test sees what the Restore page passed
 * on. The tests cover tabs, sorting and checked rows, the one-time showcase, search filtering, the
 * save flow that stops at the pro dialog, and DataBaseHelper.delete on a raw database file.
 */
package com.brilelor.settingssaver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brilelor.settingssaver.DatabaseUtils.DataBaseHelper;
import com.brilelor.settingssaver.DatabaseUtils.DatabaseActivity;
import com.brilelor.settingssaver.DatabaseUtils.ItemFragment;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    /**
     * The second open() expects this exact folder name as its toast.
     */
    private static final String BACKUP = "backup_A_20200101_000000";
    /**
     * The folder is written in setUp, and the save test reads settings_global.xml from it before
     * and after saving.
     */
    private File backup;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        backup = new File(Device.backups(), BACKUP);
        // The settings are written unsorted (wifi_on first), so the sorted-order check in the
        // first test has something to prove.
        Device.writeSettings(backup, "global", "wifi_on=1", "adb_enabled=1", "airplane_mode_on=0");
        // The system table gets no settings, and the first test expects no tab for it: only global
        // and secure appear.
        Device.writeSettings(backup, "system");
        Device.writeSettings(backup, "secure", "location_mode=3");
    }

    /** Opens the settings manager from the Restore page's Edit button. */
    private DatabaseActivity open() {
        ScreenSlidePagerActivity main = Robolectric.setupActivity(ScreenSlidePagerActivity.class);
        Device.idle();
        // Clicking Edit on the Restore page starts the settings manager; that started intent is
        // then taken from the launcher's shadow.
        Device.page(main, ScreenSlidePageFragment2.class).getView().findViewById(R.id.edit_restore).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building the activity from the captured intent hands it whatever the Restore page put in
        // the intent, such as which backup to show.
        DatabaseActivity activity = Robolectric.buildActivity(DatabaseActivity.class, intent).setup().get();
        Device.idle();
        return activity;
    }

    private static ListView list(DatabaseActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // instantiateItem returns the pager's fragment for that tab index; for this backup, 0 is
        // global and 1 is secure.
        ItemFragment fragment = (ItemFragment) pager.getAdapter().instantiateItem(pager, tab);
        return fragment.getView().findViewById(android.R.id.list);
    }

    private static CheckBox row(ListView list, int position) {
        // Each call builds a row view with no convertView, cast to CheckBox. The search test shows
        // a row's checked state survives between calls, so that state is kept behind the adapter.
        return (CheckBox) list.getAdapter().getView(position, null, list);
    }

    @Test
    public void openShowsATabForEachTableWithSettingsSortedAndChecked() {
        DatabaseActivity activity = open();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("global", bar.getTabAt(0).getText());
        assertEquals("secure", bar.getTabAt(1).getText());
        ListView global = list(activity, 0);
        assertEquals(3, global.getAdapter().getCount());
        // Each row reads name, a newline, then value. Sorted by name, adb_enabled <
        // airplane_mode_on < wifi_on.
        String[] sorted = {"adb_enabled\n1", "airplane_mode_on\n0", "wifi_on\n1"};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], row(global, i).getText().toString());
            assertTrue(row(global, i).isChecked());
        }
        // The first open shows a ShowcaseView over the screen.
        assertNotNull(Device.find(activity.getWindow().getDecorView(), ShowcaseView.class));

        // A second open shows no showcase and toasts the backup's folder name instead.
        activity = open();
        assertNull(Device.find(activity.getWindow().getDecorView(), ShowcaseView.class));
        assertEquals(BACKUP, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersTheVisibleTabAndAChangeOfTabClearsIt() {
        DatabaseActivity activity = open();
        ListView global = list(activity, 0);
        // Unchecks wifi_on, which is position 2 in sorted order.
        row(global, 2).setChecked(false);
        SearchView search = Device.find(activity.getWindow().getDecorView(), SearchView.class);
        // "on" matches airplane_mode_on and wifi_on but not adb_enabled, giving 2. On the secure
        // tab, location_mode also contains "on", so that tab counts 1.
        search.setQuery("on", false);
        Device.idle();
        assertEquals(2, global.getAdapter().getCount());
        assertEquals(1, list(activity, 1).getAdapter().getCount());
        search.setQuery("wifi", false);
        Device.idle();
        assertEquals(1, global.getAdapter().getCount());
        assertFalse(row(global, 0).isChecked());

        // Switching to tab 1 and paging back to 0 changes the tab. Afterwards all 3 global rows
        // return, wifi_on is back at 2 and still unchecked, and adb_enabled stays checked.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        Device.idle();
        assertEquals(3, global.getAdapter().getCount());
        assertFalse(row(global, 2).isChecked());
        assertTrue(row(global, 0).isChecked());
    }

    @Test
    public void saveAsksForCautionThenShowsTheProDialogAndWritesNothing() throws Exception {
        String before = new String(Files.readAllBytes(new File(backup, "settings_global.xml").toPath()));
        DatabaseActivity activity = open();
        row(list(activity, 0), 0).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.settings_man_caution_message), Device.message(Device.dialog()));
        // Confirming the caution dialog leads to the pro dialog and not to a write.
        Device.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.available_pro_sum), Device.message(Device.dialog()));
        assertEquals(before, new String(Files.readAllBytes(new File(backup, "settings_global.xml").toPath())));
    }

    @Test
    public void dataBaseHelperDeletesTheRowsOfTheNameGiven() {
        Context context = RuntimeEnvironment.getApplication();
        // The database is created at backup.db in the app's data files folder, which the test
        // expects DataBaseHelper.openDataBase to open.
        File file = new File(new Global_vars(context).getDataFilesDir(), "backup.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY, name TEXT, value TEXT)");
        // The name "it's" holds a quote and is inserted twice. After delete, only volume is left,
        // so every row with that name goes and the quote must not break the statement.
        for (String name : new String[]{"it's", "volume", "it's"}) {
            ContentValues row = new ContentValues();
            row.put("name", name);
            row.put("value", "1");
            db.insert("system", null, row);
        }
        // The file is closed before the helper opens it.
        db.close();

        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase opened = helper.openDataBase();
        helper.delete("it's", "system");
        Cursor left = opened.rawQuery("SELECT name FROM system", null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("volume", left.getString(0));
        left.close();
    }
}
