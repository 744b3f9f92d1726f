/*
 * Handles a tap on the delete dialog's cancel control by closing the dialog, without telling the
 * host activity anything.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.view.View;

final class DeleteCancelListener implements View.OnClickListener {
    private final DeleteScheduleDialog dialog;

    DeleteCancelListener(DeleteScheduleDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
