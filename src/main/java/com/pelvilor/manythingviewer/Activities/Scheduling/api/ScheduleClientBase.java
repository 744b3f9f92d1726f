/*
 * Builds and sends the blocking HTTP requests behind the schedule operations and turns each reply
 * into a JSONObject or a ScheduleException. Single actions are addressed by path segments under
 * /scheduleAction after the parent's device path, bulk adds send a ScheduleJson body, and whole
 * schedules go to /schedule with parameters. Every request ends in parseResponse, so callers see
 * one error type for a bad status, unparsable JSON or an err field.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.api;

import com.pelvilor.manythingviewer.Activities.Scheduling.SchedulePresenter;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.ScheduleJson;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ScheduleClientBase extends ScheduleRequestBase implements ScheduleActions {

    ScheduleClientBase(String baseUrl, String deviceKey, String accountName) {
        super(baseUrl, deviceKey, accountName);
    }

    // Common query building logic
    private static String dayOfWeekQuery(Set<Integer> dayofweeks) {
        StringBuilder query = new StringBuilder();
        for (Integer day : dayofweeks) {
            query.append("&dayofweek=").append(day);
        }
        return query.toString();
    }

    // --- Common Action Methods ---
    private JSONObject sendScheduleAction(String method, Schedule schedule, String body) throws ScheduleException {
        // For device key a.b this yields /a/b/<category>/<dayOfWeek>/<short local time>/<action>,
        // appended to baseUrl/scheduleAction.
        String path = String.format("%s/%s/%s/%s/%s",
                devicePath(),
                schedule.category,
                schedule.dayOfWeek,
                schedule.getShortLocalTime(),
                schedule.action);
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse(
                method, getBaseUrl() + "/scheduleAction" + path, null, body,
                (HashMap<String, String>) buildHeaders("application/x-www-form-urlencoded"));
        return parseResponse(response);
    }

    public JSONObject putAction(Schedule schedule) throws ScheduleException {
        return sendScheduleAction("PUT", schedule, null);
    }

    public JSONObject putActionWithBody(Schedule schedule, String body) throws ScheduleException {
        return sendScheduleAction("PUT", schedule, body);
    }

    public JSONObject deleteAction(Schedule schedule) throws ScheduleException {
        // Unlike the PUT path there is no action segment, so the delete addresses the slot by
        // category, day and time only.
        String path = String.format("%s/%s/%s/%s",
                devicePath(),
                schedule.category,
                schedule.dayOfWeek,
                schedule.getShortLocalTime());
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse(
                "DELETE", getBaseUrl() + "/scheduleAction" + path, null, null,
                (HashMap<String, String>) defaultHeaders());
        return parseResponse(response);
    }

    public JSONObject deleteActionsByCategory2(SchedulePresenter.CategoryFilter category, Set<Integer> dayofweeks)
            throws ScheduleException {
        String path = String.format("%s", devicePath());
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse(
                "DELETE", getBaseUrl() + "/scheduleAction" + path + "?category=" + category.toString() + dayOfWeekQuery(dayofweeks), null, null,
                (HashMap<String, String>) defaultHeaders());
        return parseResponse(response);
    }

    public JSONObject postActions(List<Schedule> actions) throws ScheduleException {
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse(
                "POST", getBaseUrl() + "/scheduleAction" + devicePath(), null, ScheduleJson.toJson(actions),
                (HashMap<String, String>) buildHeaders("application/json"));
        return parseResponse(response);
    }

    // --- Centralized Response Handling ---
    private static JSONObject parseResponse(PelvilorHttpClient.ApiResponse response) throws ScheduleException {
        // A non-success status ends here with the server_unreachable message, before the body is
        // read.
        if (!AppUtils.isSuccessStatus(response.statusCode)) {
            throw new ScheduleException(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.server_unreachable));
        }

        try {
            JSONObject jsonResp = new JSONObject(response.body);
            // A well-formed reply that has an err key still counts as a failure. This
            // ScheduleException is not a JSONException, so the catch below lets it pass unchanged.
            if (jsonResp.has("err")) {
                throw new ScheduleException(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.could_not_process_request));
            }
            return jsonResp;
        } catch (JSONException e) {
            // A body that is not a JSON object gets the same could_not_process_request message as
            // an err reply.
            throw new ScheduleException(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.could_not_process_request));
        }
    }

    public JSONObject putSchedule(List<Schedule> schedules, String deviceuuid,
                                  List<String> deviceuuidd, SchedulePresenter.CategoryFilter category)
            throws ScheduleException {
        String url = getBaseUrl() + "/schedule";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("category", category.toString()));

        for (String uuidd : deviceuuidd) {
            params.add(new BasicNameValuePair("uidd", uuidd));
        }
        // Example: current id x with targets [x] is onlyThisCamera. Targets [x, y], or an empty
        // list, are not, so they get setalldays=1.
        boolean onlyThisCamera = deviceuuidd.size() == 1 && deviceuuid.contentEquals(deviceuuidd.get(0));
        if (!onlyThisCamera) {
            params.add(new BasicNameValuePair("setalldays", "1"));
        }
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse(
                "PUT", url, params, ScheduleJson.toJson(schedules),
                (HashMap<String, String>) buildHeaders("application/json"));
        return parseResponse(response);
    }
}
