/*
 * The host activity of DeleteScheduleDialog implements this; it receives the id of the schedule to
 * remove once deletion is confirmed.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

public interface DeleteScheduleCallback {
    void deleteSchedule(int _id);
}
