/*
 * Tests the launcher and crash reporting, each starting from Device.reset(). The first test checks
 * the launcher's two pages: Save with a ROM spinner, and Restore with a spinner and an Edit
 * button. Both pages use btn_save, told apart by their text. The second installs a recording
 * default handler before starting app activities. It then throws on a new thread and checks for
 * one report file in the log folder while the exception still reaches the recording handler once.
 */
package com.brilelor.settingssaver;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Device.reset();
    }

    @Test
    public void launcherShowsTheSaveAndRestorePages() {
        ScreenSlidePagerActivity activity = Robolectric.setupActivity(ScreenSlidePagerActivity.class);
        Device.idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());

        View save = Device.page(activity, ScreenSlidePageFragment1.class).getView();
        // More than one entry is required, not just any.
        assertTrue(((Spinner) save.findViewById(R.id.spinnerRoms)).getCount() > 1);
        assertEquals(activity.getString(R.string.save), ((Button) save.findViewById(R.id.btn_save)).getText());
        View restore = Device.page(activity, ScreenSlidePageFragment2.class).getView();
        assertNotNull(restore.findViewById(R.id.spinner));
        assertEquals(activity.getString(R.string.restore), ((Button) restore.findViewById(R.id.btn_save)).getText());
        assertNotNull(restore.findViewById(R.id.edit_restore));
    }

    @Test
    public void anUncaughtExceptionLeavesOneCrashReportAndEndsAsACrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Installed before the activities start, so any handler the app sets up later comes after
        // this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Two activities are started, yet the test expects a single report for one exception.
        Robolectric.setupActivity(BackupManager.class);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();

        File[] reports = new File(new Global_vars(activity).getLogDir()).listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        // One occurrence of the message splits the report into 2 parts; a repeated trace would
        // give more.
        assertEquals(report, 2, report.split("java.lang.IllegalStateException: boom").length);
        // The trace includes this test's thread lambda, so the class name appears in the report.
        assertTrue(report, report.contains("StartTest"));
        // The recording handler saw the exception exactly once, so the app passes it on.
        assertEquals(1, crashes.size());
    }
}
