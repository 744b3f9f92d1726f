/*
 * Holds the connection settings shared by the schedule clients and builds their device path and
 * request headers.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.api;

import com.pelvilor.manythingviewer.Classes.AccountManager;

import java.util.HashMap;
import java.util.Map;

public abstract class ScheduleRequestBase {

    protected String baseUrl;
    protected String deviceKey;
    protected String accountName;

    protected ScheduleRequestBase(String baseUrl, String deviceKey, String accountName) {
        this.baseUrl = baseUrl;
        this.deviceKey = deviceKey;
        this.accountName = accountName;
    }

    protected final String devicePath() {
        // deviceKey must contain a dot: a.b gives /a/b, and any parts after the second are
        // dropped.
        String[] parts = deviceKey.split("\\.");
        return String.format("/%s/%s", parts[0], parts[1]);
    }

    protected static Map<String, String> buildHeaders(String contentType) {
        HashMap<String, String> headers = new HashMap<>();
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        // The token is read from AccountManager on each call, so the next request uses a refreshed
        // token.
        headers.put("Authorization", "PelvilorToken " + AccountManager.instance.authToken);
        return headers;
    }

    protected static Map<String, String> defaultHeaders() {
        return buildHeaders(null);
    }

    protected final String getBaseUrl() {
        return baseUrl;
    }
}
