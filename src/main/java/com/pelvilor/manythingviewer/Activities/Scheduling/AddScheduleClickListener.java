/*
 * Starts a new schedule entry when its view is clicked. It builds a Schedule at "00:00" with
 * action 1 and takes the category and day from the activity's intent. It then makes that entry the
 * presenter's selection before opening the settings dialog.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;

final class AddScheduleClickListener implements View.OnClickListener {

    private final TimeSchedulingActivity activity;

    @Override
    public void onClick(View view) {
        TimeSchedulingActivity activity = this.activity;
        Schedule schedule = new Schedule();
        schedule.localTime = "00:00";
        schedule.setAction(1);
        // The category is the activity's filter only when the intent carries a "categoryFilterKey"
        // extra; otherwise it is the literal "r".
        schedule.category = isLiveSchedule(
                activity.getIntent()) ? activity.getCategoryFilter().toString() : "r";
        // The day comes from the "schedulePosition" extra, or 0 when the
        // intent has no extras.
        schedule.dayOfWeek = activity.getIntent().getIntExtra("schedulePosition", 0);
        activity.presenter.select(schedule);
        activity.showSettingsDialog();
    }

    /**
     * An intent with no extras at all counts as not live, so getExtras returning null never
     * reaches containsKey.
     */
    private static boolean isLiveSchedule(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null && extras.containsKey("categoryFilterKey");
    }

    AddScheduleClickListener(TimeSchedulingActivity activity) {
        this.activity = activity;
    }
}
