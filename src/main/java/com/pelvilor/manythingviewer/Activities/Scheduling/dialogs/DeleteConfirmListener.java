/*
 * Handles the delete confirmation by casting the dialog's host activity to DeleteScheduleCallback,
 * passing it the int stored under "id" in the dialog's arguments, and then closing the dialog.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.view.View;

final class DeleteConfirmListener implements View.OnClickListener {
    private final DeleteScheduleDialog dialog;

    DeleteConfirmListener(DeleteScheduleDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        DeleteScheduleCallback callback = (DeleteScheduleCallback) dialog.getActivity();
        // Bundle.getInt returns 0 when no "id" entry was put, so the dialog must be given its
        // arguments before it is shown.
        int id = dialog.getArguments().getInt("id");
        callback.deleteSchedule(id);
        dialog.dismiss();
    }
}
