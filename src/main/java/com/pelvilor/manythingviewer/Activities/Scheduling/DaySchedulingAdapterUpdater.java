/*
 * Runnable that replaces DaySchedulingActivity's list adapter with a new DayScheduleAdapter over
 * the given schedules map. The activity posts it with runOnUiThread, so the ListView is changed
 * only on the UI thread.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import java.util.Map;

final class DaySchedulingAdapterUpdater implements Runnable {
    private final DaySchedulingActivity activity;
    private final Map schedules;

    @Override
    public final void run() {
        DaySchedulingActivity daySchedulingActivity = this.activity;
        Map map = this.schedules;
        daySchedulingActivity.listView.setAdapter(new DayScheduleAdapter(map));
    }

    DaySchedulingAdapterUpdater(DaySchedulingActivity daySchedulingActivity, Map map) {
        this.activity = daySchedulingActivity;
        this.schedules = map;
    }
}
