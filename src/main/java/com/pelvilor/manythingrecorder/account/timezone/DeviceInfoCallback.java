/*
 * Turns a raw HTTP response text into a support result for SetupFlow.ResultCallback. When
 * HikvisionSetup2.statusCodeOf accepts the text, the XML body's DeviceInfo element is mapped to
 * JSON and reported as supported. Otherwise the code reports the response as unsupported and
 * derives the authorized and activated flags from the status text and the ResponseStatus element.
 */
package com.pelvilor.manythingrecorder.account.timezone;

import com.pelvilor.manythingrecorder.setup.SetupFlow;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public final class DeviceInfoCallback
    implements TextCallback
{

    private final HikvisionSetup2 checker;
    private final SetupFlow.ResultCallback listener;

    @Override
    public final void onResult(String s)
    {
        // This stays true unless the body explicitly reports notActivated, so an unparsable error
        // body still counts as activated.
        boolean activated = true;
        SetupFlow.ResultCallback resultcallback = listener;
        if (HikvisionSetup2.statusCodeOf(s))
        {
            HttpClient.HttpResponse response = HttpClient.parseResponse(s);
            try
            {
                JSONObject info = new JSONObject();
                // A missing DeviceInfo element throws JSONException, which reports all three flags
                // false with no info.
                JSONObject deviceInfo = XML.toJSONObject(response.body).getJSONObject("DeviceInfo");
                info.put("manufacturer", "HIKVISION");
                // Each optional field is copied only when present and renamed, for example
                // serialNumber becomes serial.
                if (deviceInfo.has("model"))
                {
                    info.put("model", deviceInfo.getString("model"));
                }
                if (deviceInfo.has("serialNumber"))
                {
                    info.put("serial", deviceInfo.getString("serialNumber"));
                }
                if (deviceInfo.has("firmwareVersion"))
                {
                    info.put("firmware_version", deviceInfo.getString("firmwareVersion"));
                }
                if (deviceInfo.has("deviceType"))
                {
                    info.put("device_type", deviceInfo.getString("deviceType"));
                }
                resultcallback.onSupportChecked(true, true, true, info);
            }
            catch (JSONException jsException)
            {
                jsException.toString();
                resultcallback.onSupportChecked(false, false, false, null);
            }
        } else
        {
            // Matching searches the whole text, body included. For example, "HTTP/1.1 401
            // Unauthorized" makes authorized false.
            boolean authorized = !s.contains("401 ") && !s.contains("403 ") && !s.contains("405 ");
            try
            {
                String subStatusCode = XML.toJSONObject(HttpClient.parseResponse(s).body).getJSONObject("ResponseStatus").optString("subStatusCode");
                if (subStatusCode != null && subStatusCode.equals("notActivated"))
                {
                    activated = false;
                }
            }
            catch (Exception exception)
            {
                exception.toString();
            }
            // This branch always reports unsupported and passes no info.
            resultcallback.onSupportChecked(false, authorized, activated, null);
        }
    }

    public DeviceInfoCallback(HikvisionSetup2 hikvisionsetup2, SetupFlow.ResultCallback resultcallback)
    {
        checker = hikvisionsetup2;
        listener = resultcallback;
    }
}
