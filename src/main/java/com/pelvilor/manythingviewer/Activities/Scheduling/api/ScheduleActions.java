/*
 * Declares the schedule operations callers can start; each returns void, so results come back
 * through the callback held by the implementing client, as AsyncScheduleClient does.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.api;

import com.pelvilor.manythingviewer.Activities.Scheduling.SchedulePresenter;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;

import java.util.List;
import java.util.Set;

public interface ScheduleActions {
    // API Actions
    void addAction(Schedule action); // add action asynchronously
    /**
     * Same as addAction, but sends bodyString as the request body.
     */
    void addActionWithBody(Schedule action, String bodyString);
    void removeAction(Schedule action); // delete action asynchronously
    void addActions(List<Schedule> actions); // add actions asynchronously
    void deleteActionsByCategory(SchedulePresenter.CategoryFilter category, Set<Integer> dayofweeks);
    void setSchedule(List<Schedule> actions, String deviceuuid, List<String> deviceuuidd, SchedulePresenter.CategoryFilter category);
}
