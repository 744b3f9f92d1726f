/*
 * The host activity of ScheduleActionDialog implements this; it receives the chosen start or stop
 * action wrapped in a ScheduleSelection.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import com.pelvilor.manythingviewer.Activities.Scheduling.ScheduleSelection;

public interface ScheduleActionCallback {
    void onActionSelected(ScheduleSelection selection);
}
