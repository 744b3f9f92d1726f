/*
 * Handles OK in ScheduleActionDialog. It only acts after the dialog has recorded a radio change:
 * it then reads the start radio from the dialog's view, turns it into an action code, hands a
 * ScheduleSelection to the host activity's ScheduleActionCallback, and closes the dialog.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.view.View;
import android.widget.RadioButton;

import com.pelvilor.manythingviewer.Activities.Scheduling.ScheduleSelection;
import com.pelvilor.manythingviewer.R;

final class ScheduleActionSaveListener implements View.OnClickListener{
    private final ScheduleActionDialog dialog;

    ScheduleActionSaveListener(ScheduleActionDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // A tap before any radio change does nothing and leaves the dialog open.
        if(dialog.settingsChanged) {
            boolean on = false;
            View rootView = dialog.getView();
            RadioButton startRadio = (RadioButton) rootView.findViewById(R.id.startCheckBox);

            // A checked start radio gives action 1; otherwise the action is 0, for example after
            // the user picks stop.
            if (startRadio.isChecked()) {
                on = true;
            }

            // The host activity must implement ScheduleActionCallback, or this cast throws
            // ClassCastException.
            ScheduleActionCallback callback = (ScheduleActionCallback) dialog.getActivity();
            ScheduleSelection sels = new ScheduleSelection();
            sels.action = on ? 1 : 0;

            int _id = dialog.getArguments().getInt("id");
            callback.onActionSelected(sels);
            dialog.dismiss();
        }
    }
}
