/*
 * Handles a tap on the action dialog's cancel control by closing the dialog, so no selection
 * reaches the host activity.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.view.View;

final class ScheduleActionCancelListener implements View.OnClickListener {
    private final ScheduleActionDialog dialog;
    ScheduleActionCancelListener(ScheduleActionDialog dialog){
        this.dialog =dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
