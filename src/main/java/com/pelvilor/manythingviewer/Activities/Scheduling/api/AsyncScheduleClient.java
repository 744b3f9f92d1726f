/*
 * Runs each schedule request of the base client on its own new thread and reports the outcome
 * through one shared callback. A call returns at once; the worker thread performs the blocking
 * HTTP request, then passes the parsed JSON reply to onResult or the ScheduleException message to
 * onError. Every call gets an independent thread, so replies to several calls can arrive in any
 * order. The callback runs on the worker thread rather than on the caller's thread.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.api;

import com.pelvilor.manythingviewer.Activities.Scheduling.SchedulePresenter;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;

import java.util.List;
import java.util.Set;

public final class AsyncScheduleClient extends ScheduleClientBase {
    private final String tag = AsyncScheduleClient.class.getSimpleName();

    /**
     * Shared by all requests of this client; onResult receives the JSONObject returned by the
     * base-class call.
     */
    private final ScheduleCallback callback; // Callback for results or errors

    private AsyncScheduleClient(String baseUrl, String accessKey, String secretKey, ScheduleCallback callback) {
        super(baseUrl, accessKey, secretKey);
        this.callback = callback;
    }

    /**
     * Factory that exposes the client only as ScheduleActions; the constructor is private, so this
     * is the only way to build one.
     */
    public static ScheduleActions create(String baseUrl, String accessKey, String secretKey, ScheduleCallback callback) {
        return new AsyncScheduleClient(baseUrl, accessKey, secretKey, callback);
    }

    @Override
    public final void addAction(final Schedule action) {
        new Thread() {
            @Override
            public final void run() {
                // Only ScheduleException is caught here, so the callback gets either a result or a
                // message for this call, not both.
                try {
                    callback.onResult(putAction(action));
                } catch (ScheduleException error) {
                    callback.onError(error.getMessage());
                }
            }
        }.start();
    }

    @Override
    public final void addActionWithBody(final Schedule action, final String bodyString) {
        new Thread() {
            @Override
            public final void run() {
                try {
                    callback.onResult(putActionWithBody(action, bodyString));
                } catch (ScheduleException error) {
                    callback.onError(error.getMessage());
                }
            }
        }.start();
    }

    @Override
    public final void removeAction(final Schedule action) {
        new Thread() {
            @Override
            public final void run() {
                try {
                    callback.onResult(deleteAction(action));
                } catch (ScheduleException error) {
                    callback.onError(error.getMessage());
                }
            }
        }.start();
    }

    @Override
    public final void deleteActionsByCategory(final SchedulePresenter.CategoryFilter category, final Set<Integer> dayofweeks) {
        new Thread() {
            @Override
            public final void run() {
                try {
                    // Delegates to the base method that sends one DELETE covering the category and
                    // all listed days.
                    callback.onResult(deleteActionsByCategory2(category, dayofweeks));
                } catch (ScheduleException error) {
                    callback.onError(error.getMessage());
                }
            }
        }.start();
    }

    @Override
    public final void addActions(final List<Schedule> actions) {
        new Thread() {
            @Override
            public final void run() {
                try {
                    callback.onResult(postActions(actions));
                } catch (ScheduleException error) {
                    callback.onError(error.getMessage());
                }
            }
        }.start();
    }

    @Override
    public final void setSchedule(final List<Schedule> schedules, final String deviceuuid, final List<String> deviceuuidd, final SchedulePresenter.CategoryFilter category) {
        new Thread() {
            @Override
            public final void run() {
                try {
                    // Hands the whole schedule list, the current device id and the target ids to
                    // the base method, which decides whether to add the setalldays flag.
                    callback.onResult(putSchedule(schedules, deviceuuid, deviceuuidd, category));
                } catch (ScheduleException error) {
                    callback.onError(error.getMessage());
                }
            }
        }.start();
    }
}
