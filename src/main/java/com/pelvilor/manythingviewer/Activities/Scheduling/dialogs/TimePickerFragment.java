/*
 * Shows the platform time picker, starting at the time given as the "time" argument and using the
 * device's 12- or 24-hour setting. When the user sets a time, the fragment passes hour and minute
 * to the host activity through TimeSelectionCallback.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public final class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String time = getArguments().getString("time");
        // "time" must have the form hours:minutes; "07:30" gives hour 7 and minute 30, and
        // "07:30:00" gives the same because only the first two parts are read. A value without a
        // colon throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] split = time.split(":");
        int hour = Integer.parseInt(split[0]);
        int minute = Integer.parseInt(split[1]);
        return new TimePickerDialog(getActivity(), TimePickerFragment.this, hour, minute,
                DateFormat.is24HourFormat(getActivity())) {
            // keep the picker dialog without a title
            @Override
            public void setTitle(CharSequence title) {
                super.setTitle(null);
            }
        };
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // The host activity must implement TimeSelectionCallback, or this cast throws
        // ClassCastException.
        TimeSelectionCallback callback = (TimeSelectionCallback) getActivity();
        callback.onTimeSelected(hour, minute);
    }
}
