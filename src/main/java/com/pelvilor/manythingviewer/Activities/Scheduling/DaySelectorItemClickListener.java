/*
 * Flips the selected flag of the tapped day and asks the adapter to rebind, so getView redraws
 * each visible checkbox from the model.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

final class DaySelectorItemClickListener implements AdapterView.OnItemClickListener {
    private final DaySelectorActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        DaySelectorActivity daySelectorActivity = this.activity;
        DaySelectorAdapter.DayItem dayItem = (DaySelectorAdapter.DayItem) daySelectorActivity.listView.getAdapter().getItem(i);
        // A second tap on the same row clears the choice again.
        dayItem.selected = !dayItem.selected;
        ((BaseAdapter) daySelectorActivity.listView.getAdapter()).notifyDataSetChanged();
    }

    DaySelectorItemClickListener(DaySelectorActivity daySelectorActivity) {
        this.activity = daySelectorActivity;
    }
}
