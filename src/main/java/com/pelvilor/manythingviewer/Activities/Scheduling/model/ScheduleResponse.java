/*
 * Gson target for a response whose "result" array fills results; results stays null when the key
 * is missing.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ScheduleResponse {

    @Expose
    @SerializedName("result")
    public List<Schedule> results = null;
}
