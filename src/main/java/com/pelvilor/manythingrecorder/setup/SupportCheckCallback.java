/*
 * Acts on the result of the camera's support check. The parameters map by position to the
 * interface's supported, authenticated and activated. On success it copies identity fields from
 * the response into the camera's device, builds a query from those that are non-empty, and asks
 * the account service's deviceSupport endpoint whether the model is supported. That request
 * returns its response directly, so this callback waits for it, and a successful answer goes to
 * parseDeviceInfo followed by a status event. On failure, activation is checked before pairing, so
 * an unactivated camera reports "NOT_ACTIVATED" even when it is also unpaired.
 */
package com.pelvilor.manythingrecorder.setup;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

final class SupportCheckCallback implements SetupFlow.ResultCallback {

    private final CameraSetup owner;

    @Override
    public final void onSupportChecked(boolean success, boolean isPaired, boolean handshake, JSONObject response) {
        final CameraSetup camera = owner;

        if (success) {
            final SetupFlow flow = camera.flow;
            String.format(
                    "getDeviceSupport: %s",
                    response.toString()
            );

            // With the base SetupFlow this is null, so no name parameter is sent.
            camera.device.deviceName = flow.parseResponse(response);
            camera.device.storagePath = response.optString("manufacturer");
            camera.device.ddnsHost = response.optString("model");
            // phoneId holds "serial" for now; parseDeviceInfo later overwrites it with
            // "long_serial".
            camera.device.phoneId = response.optString("serial");
            camera.device.model = response.optString("device_type");

            // Collects "&deviceData[0][field]=value" pairs, so a name of "Front Door" adds
            // "&deviceData[0][name]=Front+Door".
            final StringBuilder deviceData = new StringBuilder();

            try {
                // Only one device is described, and it is always at index 0.
                final int deviceIndex = 0;

                if (camera.device.deviceName !=null && !camera.device.deviceName.isEmpty())
                    deviceData.append("&deviceData[")
                            .append(deviceIndex)
                            .append("][name]=")
                            .append(
                                    URLEncoder.encode(
                                            camera.device.deviceName,
                                            "UTF-8"
                                    )
                            );
                // serverUrl is not set in this method, so hostname is sent only if the device
                // already carries a value.
                if (camera.device.serverUrl !=null && !camera.device.serverUrl.isEmpty())
                    deviceData.append("&deviceData[")
                            .append(deviceIndex)
                            .append("][hostname]=")
                            .append(
                                    URLEncoder.encode(
                                            camera.device.serverUrl,
                                            "UTF-8"
                                    )
                            );
                if (camera.device.phoneId !=null && !camera.device.phoneId.isEmpty())
                    deviceData.append("&deviceData[")
                            .append(deviceIndex)
                            .append("][long_serial]=")
                            .append(
                                    URLEncoder.encode(
                                            camera.device.phoneId,
                                            "UTF-8"
                                    )
                            );
                if (camera.device.storagePath !=null && !camera.device.storagePath.isEmpty())
                    deviceData.append("&deviceData[")
                            .append(deviceIndex)
                            .append("][manufacturer]=")
                            .append(
                                    URLEncoder.encode(
                                            camera.device.storagePath,
                                            "UTF-8"
                                    )
                            );
                if (camera.device.model !=null && !camera.device.model.isEmpty())
                    deviceData.append("&deviceData[")
                            .append(deviceIndex)
                            .append("][device_type]=")
                            .append(
                                    URLEncoder.encode(
                                            camera.device.model,
                                            "UTF-8"
                                    )
                            );
            } catch (UnsupportedEncodingException uee) {
                // Java always supports UTF-8, so URLEncoder doesn't raise this for the names used
                // here.
                uee.toString();
            }

            // deviceData already begins with "&", so it is appended straight after the token
            // parameter.
            final PelvilorHttpClient.ApiResponse confirmation = PelvilorHttpClient.performRequestForResponse(
                    "GET",
                    String.format(
                            "%s/deviceSupport?uid=%s&token=%s%s",
                            AccountManager.instance.authenticatorUrl,
                            AppUtils.getPhoneUid(),
                            AccountManager.instance.authToken,
                            deviceData.toString()
                    ),
                    null,
                    null,
                    null
            );

            // A status that is not treated as success sends "HTTP_BAD_RESPONSE" and queues no
            // status event.
            if (AppUtils.isSuccessStatus(confirmation.statusCode)) {
                camera.parseDeviceInfo(confirmation.body);

                // isRecording was just set by parseDeviceInfo, which has already sent the listener
                // message; this adds only the matching event.
                if (camera.device.isRecording)
                    camera.reportStatus("success");
                else
                    camera.reportStatus("unsupported");
            } else
                camera.listener.onMessage("HTTP_BAD_RESPONSE");
        } else if (!handshake) {
            // This branch covers every unsuccessful check where activation failed, whatever the
            // pairing result.
            camera.listener.onMessage("NOT_ACTIVATED");
            camera.reportStatus("not_activated");
        } else if (!isPaired) {
            camera.listener.onMessage("NOT_AUTHENTICATED");
            camera.reportStatus("unauthenticated");
        } else
            camera.listener.onMessage("NOT_SUPPORTED");
    }

    SupportCheckCallback(CameraSetup camera) {
        super();

        owner = camera;
    }
}
