/*
 * Checked error that carries a user-facing message taken from string resources.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.api;

public final class ScheduleException extends Exception {
    public ScheduleException(String message) {
        super(message);
    }
}
