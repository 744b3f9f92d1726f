/*
 * Collects the positions of the selected DayItems into a HashSet of Integers. It returns the set
 * as the listKey extra with result code -1 and finishes DaySelectorActivity.
 * TimeSchedulingActivity reads that set back and copies the schedules to those days.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Intent;
import android.view.View;

import java.util.HashSet;

final class DaySelectorApplyListener implements View.OnClickListener {
    private final DaySelectorActivity activity;

    @Override
    public final void onClick(View view) {
        DaySelectorActivity daySelectorActivity = this.activity;
        HashSet hashSet = new HashSet();
        for (int i = 0; i < daySelectorActivity.listView.getAdapter().getCount(); i++) {
            if (((DaySelectorAdapter.DayItem) daySelectorActivity.listView.getAdapter().getItem(i)).selected) {
                // Positions double as day indices, so checking Tuesday and Friday yields the set
                // {1, 4}.
                hashSet.add(i);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("listKey", hashSet);
        daySelectorActivity.setResult(-1, intent);
        daySelectorActivity.finish();
    }

    DaySelectorApplyListener(DaySelectorActivity daySelectorActivity) {
        this.activity = daySelectorActivity;
    }
}
