/*
 * Turns a schedule list into a JSON array string with Gson, returning null when the list is null.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public final class ScheduleJson {
    public static String toJson(List<Schedule> schedules){
        if(schedules != null) {
            Gson gson = new Gson();
            // The TypeToken keeps the generic element type, so Gson writes each element using
            // Schedule's fields and @SerializedName keys; @Expose has no effect here because a
            // plain Gson() is used.
            Type type = new TypeToken<List<Schedule>>() {}.getType();
            return gson.toJson(schedules, type);
        }
        return null;
    }
}
