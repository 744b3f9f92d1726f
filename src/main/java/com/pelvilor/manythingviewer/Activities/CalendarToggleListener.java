/*
 * Toggles the calendar popup of the cover-flow stream activity on click: an existing popup that is
 * showing gets hidden, and in every other case, including no popup yet, the activity is asked to
 * show it.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

final class CalendarToggleListener implements View.OnClickListener {
    final ActivityCoverFlowStream stream;

    CalendarToggleListener(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onClick(View view) {
        if (this.stream.calendarPopup != null) {
            if (this.stream.calendarPopup.isShowing()) {
                this.stream.hideCalendarPopup();
            } else {
                this.stream.showCalendarPopup();
            }
        } else {
            this.stream.showCalendarPopup();
        }
    }
}
