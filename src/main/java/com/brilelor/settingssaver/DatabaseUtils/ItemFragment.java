/*
 * Holds one tab's settings list and exposes its checked and unchecked items. setArguments should
 * run before the view is created: it stores the list, takes the table name from the first item and
 * builds the name-sorted ListAdapter that onCreateView attaches. DatabaseActivity reads
 * getAllSettingsItems, getNonCheckedItems and getTable when it writes deletions. It then calls
 * updateList so the tab shows only the checked items.
 */
package com.brilelor.settingssaver.DatabaseUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brilelor.settingssaver.Global_vars;
import com.brilelor.settingssaver.R;

import java.util.ArrayList;
import java.util.Comparator;

public class ItemFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListAdapter mAdapter;
    private ListView mListView;
    private ArrayList<SettingsItem> nonCheckedItems;
    private ArrayList<SettingsItem> settingsItems;
    /**
     * Set only when setArguments receives a non-empty list; otherwise it stays null.
     */
    private String table;

    public ArrayList<SettingsItem> getAllSettingsItems() {
        return settingsItems;
    }

    public ArrayList<SettingsItem> getCheckedItems() {
        // Both item getters delegate to the adapter, true for checked and false for unchecked
        // items.
        return mAdapter.getItems(true);
    }

    public ArrayList<SettingsItem> getNonCheckedItems() {
        return mAdapter.getItems(false);
    }

    public String getTable() {
        return table;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.databases_main, container, false);
        final SharedPreferences preferences = getActivity().getSharedPreferences(Global_vars.prefsName, Context.MODE_PRIVATE);
        nonCheckedItems = new ArrayList<>();
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // mAdapter is null here if setArguments got an empty list, but DatabaseActivity never adds
        // such a fragment as a tab.
        mListView.setAdapter(mAdapter);

        // A theme value of 1 selects the dark style with a custom selector and background; every
        // other value falls back to AppTheme.
        int theme = preferences.getInt(Global_vars.prefsTheme, 0);
        switch (theme) {
            case 0:
                getActivity().setTheme(R.style.AppTheme);
                break;
            case 1:
                getActivity().setTheme(R.style.AppThemeDark);
                mListView.setSelector(R.drawable.selector);
                mListView.setBackgroundColor(Color.parseColor("#212121"));
                break;
            default:
                getActivity().setTheme(R.style.AppTheme);
                break;
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void selectAll(boolean select) {
        for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
            // Builds each row through the adapter's getView without a recycled view, sets its
            // checkbox, then notifies the adapter so the list redraws.
            View view = mListView.getAdapter().getView(i, null, mListView);
            CheckBox check = ((CheckBox) view.findViewById(R.id.checkBoxList));
            check.setChecked(select);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setAdapterFilter(CharSequence query) {
        // Filtering is handed to the adapter's custom filter. An empty query, as sent by
        // onTabChange, clears it.
        mAdapter.getCustomFilter().filter(query.toString());
    }

    public void setArguments(ArrayList<SettingsItem> settings_item, Context mContext) {
        settingsItems = settings_item;
        if (settings_item.size() > 0) {
            table = settings_item.get(0).getTable();
            mAdapter = new ListAdapter(mContext, settings_item, this);
            mAdapter.sort(new Comparator<SettingsItem>() {
                @Override
                public int compare(SettingsItem o1, SettingsItem o2) {
                    // String.compareTo is case-sensitive, so "Zoom" sorts before "alpha".
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
    }

    public void updateList(Context mContext) {
        try {
            // Builds a new adapter from the checked items only, which drops every unchecked row
            // from this tab.
            mAdapter = new ListAdapter(mContext, getCheckedItems(), this);
            mAdapter.sort(new Comparator<SettingsItem>() {
                @Override
                public int compare(SettingsItem o1, SettingsItem o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            // mListView is null until onCreateView has run. The new adapter is still stored and
            // will be attached when the view is created.
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
                // Every remaining row was a checked item, so all rows are marked checked again.
                for (int i = 0; i < mListView.getCount(); i++) {
                    mListView.setItemChecked(i, true);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
