/*
 * Backs a checkbox list of SettingsItem rows with two lists: the adapter's own list is a copy that
 * the filter replaces, while mAllItems keeps every item. mUnchecked records which boxes were
 * cleared, so check states survive filtering and view recycling. getView binds each reused
 * CheckBox to its item and updates mUnchecked on taps. getCustomFilter narrows the shown copy by
 * name, and getItems reads the full list against mUnchecked. sort orders both lists, so a later
 * filter pass returns rows in the same order as the ones on screen.
 */
package com.brilelor.settingssaver.DatabaseUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;

import com.brilelor.settingssaver.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows of settings, each with its name, value and a box; every box starts checked (kept).
 */
public class ListAdapter extends ArrayAdapter<SettingsItem> {

    /**
     * The list the caller passed in, not a copy; getItems and the filter read from it, never from
     * the filtered copy the adapter shows.
     */
    private final ArrayList<SettingsItem> mAllItems;
    /**
     * Keyed by the items' equals/hashCode: a checked box is the default, so only clearing a box
     * adds an entry.
     */
    private final Set<SettingsItem> mUnchecked = new HashSet<>();
    private Filter mFilter;

    public ListAdapter(Context context, ArrayList<SettingsItem> items, ItemFragment fragment) {
        // The adapter gets a copy, so clear() in publishResults empties only the shown rows and
        // leaves mAllItems intact.
        super(context, R.layout.list_item_setting, new ArrayList<>(items));
        mAllItems = items;
    }

    /**
     * All items whose box is checked, or all whose box is not, whatever the filter shows.
     */
    public ArrayList<SettingsItem> getItems(boolean checked) {
        ArrayList<SettingsItem> items = new ArrayList<>();
        for (SettingsItem item : mAllItems) {
            // contains is true for unchecked items, so getItems(true) keeps the items not in the
            // set; e.g. of three items with one cleared, getItems(true) gives two and
            // getItems(false) gives one.
            if (mUnchecked.contains(item) != checked) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void sort(Comparator<? super SettingsItem> comparator) {
        Collections.sort(mAllItems, comparator);
        super.sort(comparator);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox check = (CheckBox) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_setting, parent, false));
        final SettingsItem item = getItem(position);
        // A reused box still carries the previous row's listener, so it is removed first;
        // otherwise setChecked below would add that other item to mUnchecked or remove it.
        check.setOnCheckedChangeListener(null);
        check.setText(item.getName() + "\n" + item.getValue());
        check.setChecked(!mUnchecked.contains(item));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mUnchecked.remove(item);
                } else {
                    mUnchecked.add(item);
                }
            }
        });
        return check;
    }

    /**
     * Shows the items whose name contains the query, all of them for "".
     */
    public Filter getCustomFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    ArrayList<SettingsItem> shown = new ArrayList<>();
                    for (SettingsItem item : mAllItems) {
                        // An item with a null name is never shown, not even for an empty query;
                        // contains("") is true for every other name.
                        if (item.getName() != null && item.getName().contains(query)) {
                            shown.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = shown;
                    results.count = shown.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence query, FilterResults results) {
                    // Notification is paused so clear and addAll don't each redraw the list;
                    // notifyDataSetChanged then redraws once with the new rows.
                    setNotifyOnChange(false);
                    clear();
                    addAll((ArrayList<SettingsItem>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
