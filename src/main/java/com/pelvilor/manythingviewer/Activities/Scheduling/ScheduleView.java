/*
 * Calls a presenter makes on its screen: loaded entries by day, an error message, or onCancel.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;

import java.util.List;
import java.util.Map;

public interface ScheduleView {

    void onSchedulesLoaded(Map<Integer, List<Schedule>> schedules);
    void onError(String message);
    void onCancel();
}
