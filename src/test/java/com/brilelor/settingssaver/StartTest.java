package com.brilelor.settingssaver;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSaveAndRestorePages() {
        ScreenSlidePagerActivity activity = Robolectric.setupActivity(ScreenSlidePagerActivity.class);
        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        Spinner roms = activity.findViewById(R.id.spinnerRoms);
        assertNotNull(roms);
    }
}
