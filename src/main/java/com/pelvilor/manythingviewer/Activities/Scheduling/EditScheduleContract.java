/*
 * Extends SchedulePresenter with what a screen needs to edit one day. It covers choosing the day,
 * selecting or adding an entry, setting its time and action, saving, removing, copying to other
 * days, and reading back that day's state.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;

import java.util.List;
import java.util.Set;

interface EditScheduleContract extends SchedulePresenter {

    void setSelectedDay(int day);
    void setLocalTime(String localTime);
    void select(Schedule schedule);
    void selectOrAdd(Schedule schedule);
    void setAction(int action);
    void save();
    void remove(Schedule schedule);
    void copyToDays(Set<Integer> days);

    int getSelectedDay();
    int getScheduleCount();

    Schedule getSelected();
    List<Schedule> getDaySchedules();
}
