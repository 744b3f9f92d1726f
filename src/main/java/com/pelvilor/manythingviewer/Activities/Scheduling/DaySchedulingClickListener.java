/*
 * Click handler for DaySchedulingActivity's apply-to-all button. It shows a YesNoDialog under the
 * activity's tag, and the answer reaches the activity through its YesNoListener methods, where
 * onConfirmed leads to applyToAll.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.YesNoDialog;

final class DaySchedulingClickListener implements View.OnClickListener {
    private final DaySchedulingActivity activity;

    @Override
    public final void onClick(View view) {
        DaySchedulingActivity daySchedulingActivity = this.activity;
        new YesNoDialog().show(daySchedulingActivity.getFragmentManager(), daySchedulingActivity.tag);
    }

    DaySchedulingClickListener(DaySchedulingActivity daySchedulingActivity) {
        this.activity = daySchedulingActivity;
    }
}
