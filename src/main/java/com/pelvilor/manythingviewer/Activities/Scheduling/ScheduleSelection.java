package com.pelvilor.manythingviewer.Activities.Scheduling;

public final class ScheduleSelection {
    /**
     * Starts at -1, outside any list position, until it is set.
     */
    public int position = -1;
    /**
     * The dialog's choice: 1 start, 0 stop.
     */
    public int action;
}
