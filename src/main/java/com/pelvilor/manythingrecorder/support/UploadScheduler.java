/*
 * Every 30 s, while the app is in the foreground, starts one thread per device that is neither
 * connected nor OFFLINE. Each thread waits for a valid account token and then refreshes that
 * device's settings through a new DeviceSettingsSync. The polling loop runs on a handler for the
 * main thread, created by the first setForeground call. On a later return to the foreground,
 * setForeground also runs a pass at once when the last pass is at least 30 s old.
 */
package com.pelvilor.manythingrecorder.support;

import android.os.Handler;
import android.os.Looper;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public class UploadScheduler {

    private static final String logTag = UploadScheduler.class.getSimpleName();
    private static final Object lock = new Object();

    private static Handler handler;
    /**
     * Stays false through the first setForeground call, so that call leaves the first pass to the
     * poll it posts.
     */
    private static volatile boolean wasActive = false;
    private static volatile boolean foreground = false;
    private static long lastRunTime;
    private static Runnable pollRunnable = new Runnable() {
        @Override
        public final void run() {

            synchronized (lock) {

                if (handler != null) {

                    if (foreground) {

                        uploadPending();

                    }

                    // Reposted even in the background, so once started the loop never ends;
                    // background ticks only skip the pass.
                    handler.postDelayed(pollRunnable, 30000L);
                }
            }
        }
    };

    private static void uploadPending() {

        // Stamped before any work, so a pass that returns early on a null list still counts for
        // the 30 s catch-up check.
        lastRunTime = System.currentTimeMillis();

        ArrayList<Device> devices = AccountManager.instance.devices;
        if (devices == null)
            return;

        for (int j = 0; j < devices.size(); j++) {
            if (devices.get(j) != null) {

                if (devices.get(j).connected)
                    continue;

                if (devices.get(j).status != Device.Status.OFFLINE) {

                    final Device device = devices.get(j);

                    Thread fetchTalkbackThread = new Thread() {
                        @Override
                        public void run() {

                            // Wait up to 30 seconds for a valid token
                            if (!AccountManager.instance.hasValidToken()) {
                                // Checks once a second; if no token appears within the window the
                                // refresh runs anyway, and an interrupt only prints and keeps
                                // waiting.
                                long start = System.currentTimeMillis();
                                while (!AppUtils.hasElapsed(30000L, start)) {
                                    if (AccountManager.instance.hasValidToken()) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            DeviceSettingsSync cam = new DeviceSettingsSync(device, null);
                            cam.refresh();
                        }
                    };

                    fetchTalkbackThread.start();
                }
            }
        }
    }

    public static void setForeground(boolean isForeground) {

        foreground = isForeground;

        if (foreground && wasActive) {

            if (AppUtils.hasElapsed(30000L, lastRunTime))
                uploadPending();
        }

        // The first call starts the poll on the main thread; later returns to the foreground run at once (above).
        synchronized (lock) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                handler.post(pollRunnable);
            }
        }
        wasActive = true;
    }

}
