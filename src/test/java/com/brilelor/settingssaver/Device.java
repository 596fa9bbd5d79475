/*
 * Shared fixture for the Robolectric tests. reset wipes and rebuilds the emulated /data tree,
 * mounts external storage, makes RootTools report root and access, and runs AsyncTasks on the
 * calling thread, so each test starts from the same state. The write helpers put settings XML
 * files into a folder. The other helpers run queued main-looper work and reach the latest dialog,
 * a page fragment, a preference or a view in a tree.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.stericson.roottools.RootTools;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the device's /data folder, the backups folder and the root answers, laid anew for
 * each test; AsyncTasks run inline.
 */
public class Device {

    public static File users0() {
        return new File(Environment.getDataDirectory(), "system/users/0");
    }

    public static File backups() {
        return new File(Environment.getExternalStorageDirectory(), "SettingsBackup/Backups");
    }

    public static void reset() {
        // deleteTree below removes the whole data folder, so reset refuses to run unless that
        // folder lies under the build's target folder.
        if (!Environment.getDataDirectory().getPath().contains("target")) {
            throw new IllegalStateException("ANDROID_DATA must name a folder under target/ (see pom.xml)");
        }
        deleteTree(Environment.getDataDirectory());
        users0().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RootTools.rootAvailable = true;
        RootTools.accessGiven = true;
        // Running AsyncTasks inline makes a save or restore finish within the click, so the
        // asserts that follow can see its files.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Drops any crash handler an activity set in an earlier test, so it does not carry over
        // into this one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Writes settings_<table>.xml into dir with one setting a name=value pair. */
    public static void writeSettings(File dir, String table, String... pairs) throws IOException {
        dir.mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<settings version=\"122\">\n");
        for (int i = 0; i < pairs.length; i++) {
            // Splits at the first "=" only, so a value may itself contain "="; a pair with no "="
            // makes nv[1] throw ArrayIndexOutOfBoundsException.
            String[] nv = pairs[i].split("=", 2);
            // Ids count from 1 in argument order; e.g. writeSettings(dir, "global",
            // "adb_enabled=1") writes settings_global.xml with one setting of id 1.
            xml.append("<setting id=\"").append(i + 1).append("\" name=\"").append(nv[0])
                    .append("\" value=\"").append(nv[1]).append("\" package=\"android\" />\n");
        }
        try (FileWriter w = new FileWriter(new File(dir, "settings_" + table + ".xml"))) {
            w.write(xml.append("</settings>\n").toString());
        }
    }

    public static void writeAllSettings(File dir) throws IOException {
        // One setting in each of the three tables the app saves and restores.
        writeSettings(dir, "global", "adb_enabled=1");
        writeSettings(dir, "system", "screen_brightness=120");
        writeSettings(dir, "secure", "location_mode=3");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(AppCompatActivity activity, Class<T> type) {
        // Returns the first attached fragment of that type and throws if none is attached yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Opens the settings from the launcher's menu. */
    public static SettingsActivity openSettings() {
        // The launcher is started and idled first because the settings screen is reached through
        // its menu; the intent it starts is then used to build SettingsActivity.
        ScreenSlidePagerActivity main = Robolectric.setupActivity(ScreenSlidePagerActivity.class);
        idle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    @SuppressWarnings("deprecation")
    public static Preference click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // The click goes through the preference screen, as a user tap would; idle then runs any
        // work it posted.
        preference.performClick(settings.getPreferenceScreen());
        idle();
        return preference;
    }

    /** The first view of that type in view's tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked first, then its children in index order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are deleted first because File.delete fails on a folder that isn't empty;
        // failed deletes are ignored.
        file.delete();
    }
}
