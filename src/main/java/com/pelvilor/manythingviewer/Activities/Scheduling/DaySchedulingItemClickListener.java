/*
 * Opens TimeSchedulingActivity for the tapped day row. It passes the row position as
 * schedulePosition and forwards the category filter ordinal only when the launching intent had
 * one.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class DaySchedulingItemClickListener implements AdapterView.OnItemClickListener {
    private final DaySchedulingActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        DaySchedulingActivity daySchedulingActivity = this.activity;
        Intent intent = new Intent(daySchedulingActivity, TimeSchedulingActivity.class);
        intent.putExtra("schedulePosition", i);
        if (daySchedulingActivity.hasCategoryFilter()) {
            // Without this extra, TimeSchedulingActivity's getCategoryFilter falls back to ordinal
            // 0, the first CategoryFilter value.
            intent.putExtra("categoryFilterKey", daySchedulingActivity.getIntent().getExtras().getInt("categoryFilterKey"));
        }
        daySchedulingActivity.startActivity(intent);
    }

    DaySchedulingItemClickListener(DaySchedulingActivity daySchedulingActivity) {
        this.activity = daySchedulingActivity;
    }
}
