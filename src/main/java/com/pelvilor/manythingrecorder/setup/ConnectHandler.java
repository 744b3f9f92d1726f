/*
 * Handles the reply to the first probe of the camera. Only the exact text "CONNECTION_ERROR"
 * counts as unreachable and sends "OFFLINE" along with an "offline" event. Any other reply builds
 * a fresh client and setup flow, stores that flow on the camera, and requests the device-info path
 * with a SupportCheckCallback waiting for the result.
 */
package com.pelvilor.manythingrecorder.setup;

import com.pelvilor.manythingrecorder.account.timezone.DeviceInfoCallback;
import com.pelvilor.manythingrecorder.account.timezone.HikvisionSetup2;
import com.pelvilor.manythingrecorder.account.timezone.HttpClient;
import com.pelvilor.manythingrecorder.account.timezone.TextCallback;

import java.net.UnknownHostException;

final class ConnectHandler implements TextCallback {

    private final CameraSetup owner;


    @Override
    public final void onResult(String httpResponse) {
        final CameraSetup camera = owner;

        if (httpResponse.equals("CONNECTION_ERROR")) {
            camera.listener.onMessage("OFFLINE");
            camera.reportStatus("offline");
        }
        else try {
            // A second createClient replaces camera.device, and the flow below is built around
            // that new account.
            final HttpClient client = camera.createClient();

            camera.flow = new HikvisionSetup2(client, camera.device);

            // The cast is needed because camera.flow is typed as the base SetupFlow, while
            // isapiClient belongs to the subclass.
            final HikvisionSetup2 flow = (HikvisionSetup2) camera.flow;

            flow.isapiClient.send(
                    "GET",
                    "/ISAPI/System/deviceInfo",
                    null,
                    null,
                    new DeviceInfoCallback(flow, new SupportCheckCallback(camera))
            );
        } catch (UnknownHostException uhe) {
            uhe.toString();
            // Unlike the connection-error branch above, this path queues no status event.
            camera.listener.onMessage("OFFLINE");
        }
    }

    ConnectHandler(CameraSetup camera) {
        super();

        owner = camera;
    }
}
