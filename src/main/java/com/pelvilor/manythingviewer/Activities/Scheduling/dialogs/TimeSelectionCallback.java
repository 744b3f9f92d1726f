/*
 * The host activity of TimePickerFragment implements this to receive the picked hour (0–23) and
 * minute.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

public interface TimeSelectionCallback {
    void onTimeSelected(int hour, int minute);
}
