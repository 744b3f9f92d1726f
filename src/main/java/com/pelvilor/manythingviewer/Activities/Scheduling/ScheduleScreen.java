/*
 * Marks a screen that shows schedules; it adds nothing to ScheduleView.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

public interface ScheduleScreen extends ScheduleView {}
