/*
 * Thin helpers that send a request through PelvilorHttpClient and parse the reply body into a
 * JSONObject; all of them go through sendRequest.
 */
package com.pelvilor.manythingviewer.Classes;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRequests {

    public static JSONObject getJson(String url, List<NameValuePair> parameters) throws JSONException {
        // GET sends an empty body and no headers.
        String jsonResponse = sendRequest(url, parameters, "GET", new String(), null);
        return new JSONObject(jsonResponse);
    }

    public static JSONObject getJsonWithHeaders(String url, List<NameValuePair> parameters, HashMap<String, String> headers)
            throws JSONException {
        String jsonResponse = sendRequest(url, parameters, "GET", new String(), headers);
        return new JSONObject(jsonResponse);
    }

    public static JSONObject putJson(String url, List<NameValuePair> parameters, String body) throws JSONException {
        HashMap<String, String> headers = new HashMap<>();
        // Only PUT sets a JSON content type; the GET helpers send one only if the caller supplies
        // it in headers.
        headers.put("Content-Type", "application/json");
        String jsonResponse = sendRequest(url, parameters, "PUT", body, headers);
        return new JSONObject(jsonResponse);
    }

    public static String sendRequest(String url, List<NameValuePair> parameters, String method, String body, HashMap<String, String> headers) {
        PelvilorHttpClient.ApiResponse response = PelvilorHttpClient.performRequestForResponse(method, url, parameters, body, headers);
        // Only the body is returned; if it is not a JSON object, the callers' JSONObject
        // constructor throws JSONException.
        return response.body;
    }
}
