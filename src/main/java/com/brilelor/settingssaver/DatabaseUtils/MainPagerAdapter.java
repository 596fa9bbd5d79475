/*
 * Keeps a ViewPager's fragments and the action bar's tabs in step by position: the nth addTab call
 * adds page n and tab n. The activity is the listener for every tab. A swipe selects the tab at
 * the same index and then calls the activity's onTabChange.
 */
package com.brilelor.settingssaver.DatabaseUtils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;

/**
 * The pages of the settings manager, one action-bar tab each; paging selects the matching tab.
 */
public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ActionBar mActionBar;
    private final DatabaseActivity mActivity;

    public MainPagerAdapter(FragmentManager fm, ViewPager pager, ActionBar actionBar, DatabaseActivity activity) {
        super(fm);
        mActionBar = actionBar;
        mActivity = activity;
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pager.addOnPageChangeListener(this);
    }

    public void addTab(Fragment fragment, String title) {
        mFragments.add(fragment);
        mActionBar.addTab(mActionBar.newTab().setText(title).setTabListener(mActivity));
        // Tells the pager its page count grew, so the new page can be shown.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public void onPageSelected(int position) {
        // Moves the tab bar to the page that was swiped to; onTabChange then lets the activity
        // react to the new page.
        mActionBar.setSelectedNavigationItem(position);
        mActivity.onTabChange();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
