/*
 * Performs the first probe off the calling thread: it builds a client, sends GET "/" and lets
 * ConnectHandler take the reply, while an unresolvable host sends "OFFLINE" with no status event.
 */
package com.pelvilor.manythingrecorder.setup;

import java.net.UnknownHostException;

public final class ConnectThread extends Thread {

    final CameraSetup camera;

    public ConnectThread(CameraSetup camera) {
        super();
        this.camera = camera;
    }

    @Override
    public final void run() {
        try {
            camera.createClient().send(
                    "GET",
                    "/",
                    null,
                    null,
                    new ConnectHandler(camera)
            );
        } catch (UnknownHostException uhe) {
            uhe.toString();
            camera.listener.onMessage("OFFLINE");
        }
    }
}
