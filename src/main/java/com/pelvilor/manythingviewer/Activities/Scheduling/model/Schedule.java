/*
 * One weekly schedule entry, mapped by Gson from the JSON keys local_time, action, category and
 * day_of_week. It is Serializable so it can travel in a Bundle or Intent, and clone delegates to
 * copy. Helper methods turn the time, the day index and the action code into display strings,
 * reading localized text through the application context.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.io.Serializable;

public final class Schedule implements Serializable,Cloneable {

    @Override
    public Object clone() {
        return copy();
    }

    @Expose
    @SerializedName("local_time")
    public String localTime;

    /**
     * Keeps at most the first five characters, so "07:30:00" becomes "07:30" and a shorter "7:30"
     * stays whole; localTime must be non-null.
     */
    public String getShortLocalTime() {
        int minLength = Math.min(5, localTime.length());
        return localTime.substring(0, minLength );
    }

    /**
     * 0 is shown as stop and any other value as start by getActionLabel;
     * ScheduleActionSaveListener produces 1 or 0.
     */
    @Expose
    @SerializedName("action")
    public int action;

    @Expose
    @SerializedName("category")
    public String category;

    @Expose
    @SerializedName("day_of_week")
    public int dayOfWeek;

    /**
     * Takes an Integer, which is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public void setAction(Integer action) {
        this.action = action;
    }

    /**
     * new String(...) gives the copy its own string objects; localTime and category must both be
     * non-null or copying throws NullPointerException.
     */
    public Schedule copy() {
        Schedule copy = new Schedule();
        copy.localTime = new String(localTime);
        copy.setAction(action);
        copy.category = new String(category);
        copy.dayOfWeek = dayOfWeek;
        return copy;
    }

    /**
     * Index 0 is Monday through 6 Sunday; any other value returns the literal "Unknown", which is
     * not localized.
     */
    public static String getDayName(int dayOfWeekSelected) {
        String day;
        switch (dayOfWeekSelected){
            case 0:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.monday);
                break;
            case 1:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.tuesday);
                break;
            case 2:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.wednesday);
                break;
            case 3:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.thursday);
                break;
            case 4:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.friday);
                break;
            case 5:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.saturday);
                break;
            case 6:
                day = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.sunday);
                break;
            default:
                day = "Unknown";
                break;

        }
        return day;
    }

    /**
     * Only 0 maps to the stop label; every other action value, including negative numbers, maps to
     * start.
     */
    public String getActionLabel() {
        if(action==0){
            return AppUtils.getStringOrEmpty( PelvilorApplication.getAppContext(),R.string.stop);
        }else{
            return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.start);
        }
    }
}
