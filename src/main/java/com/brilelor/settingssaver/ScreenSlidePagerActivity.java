/*
 * Entry screen of the app: it applies the theme stored in the shared preferences, then shows a
 * pager with two pages, the Save page at position 0 and the Restore page at 1.
 */
package com.brilelor.settingssaver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The start: two pages, Save and Restore.
 */
public class ScreenSlidePagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate builds the views.
        switch (getSharedPreferences(Global_vars.prefsName, Context.MODE_MULTI_PROCESS).getInt(Global_vars.prefsTheme, 0)) {
            // 0 is also used when no theme is stored; 1 and 2 pick the other two styles, and any
            // other value sets no theme here.
            case 0: setTheme(R.style.AppTheme); break;
            case 1: setTheme(R.style.AppThemeDark); break;
            case 2: setTheme(R.style.AppThemeWallpaper); break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // A new fragment is built on each call; FragmentPagerAdapter calls getItem only
                // when that page's fragment isn't already in the fragment manager.
                return position == 0 ? new ScreenSlidePageFragment1() : new ScreenSlidePageFragment2();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
