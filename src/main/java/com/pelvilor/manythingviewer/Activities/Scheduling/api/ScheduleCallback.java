/*
 * Receives either a request's result or a readable error message.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.api;

public interface ScheduleCallback<T> {
    void onResult(T result);
    void onError(String message);
}
