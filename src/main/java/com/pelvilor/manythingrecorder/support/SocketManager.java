/*
 * Keeps one EventStreamClient per subscription key connected to host, and turns the JSON events
 * they deliver into updates on the activity, the device list and the camera preferences. start()
 * creates a worker HandlerThread, builds the client map through openSockets and posts
 * checkRunnable, which repeats every second and reopens stopped clients while socketsActive is
 * set. stop() clears the flags, quits the looper, and closes and drops every client. The "result"
 * object of each message can carry several keys, which callback handles in a fixed order before
 * calling onLoaded. The map doubles as a monitor, so checks from the worker thread and from
 * setSocketsActive do not overlap.
 */
package com.pelvilor.manythingrecorder.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.PelvilorCustom.EventStreamClient;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    private static final String logTag = SocketManager.class.getSimpleName();

    /**
     * Callback does nothing while this is null, and openSockets builds no clients without it.
     */
    public BaseActivity activity;

    /**
     * Null makes openSockets subscribe to the unique uids of every group; settings data and live
     * commands are applied only when it is set.
     */
    public DeviceSettingsSync camera;

    private final long checkIntervalMs = 1000;
    /**
     * Keyed by subscription key; it stays null until openSockets runs and is set back to null by
     * stop, which lets a later start build a fresh map.
     */
    private HashMap<String, EventStreamClient> sockets;
    /**
     * Written by each checkSockets run; setSocketsActive uses it to skip a check when one ran
     * within the last second.
     */
    private long lastCheckTime;

    private String host;

    /**
     * Guards running and the worker thread and handler, so start, stop and the rescheduling in
     * checkRunnable see a consistent handler.
     */
    private final Object lock = new Object();
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Holds the delayed reset of ActivityCamera.autoStartEnabled; it is replaced on every motion
     * thumbs command, so only the newest command decides when the flag is cleared.
     */
    private Handler commandHandler = null;

    private volatile boolean running = false;
    private volatile boolean socketsActive = false;

    /**
     * Each event string must parse as JSON with a "result" object; a JSONException anywhere
     * outside the cameratask block drops the rest of the message, including the final onLoaded
     * call.
     */
    EventStreamClient.EventListener callback = new EventStreamClient.EventListener() {
        @Override
        public void onEvent(String eventName) {

            if (activity != null) {
                try {
                    JSONObject json = new JSONObject(eventName);
                    JSONObject result = (JSONObject) json.get("result");

                    if (result.has("liveSession")) {
                        JSONObject liveSession = result.getJSONObject("liveSession");
                        if (liveSession.has("uidd")) {
                            String currentUid = liveSession.getString("uidd");

                            // Update the matching devices with the live session status
                            for (Device tempdevice : new ArrayList<>(BaseActivity.getGroups())) {
                                if (currentUid.equals(tempdevice.deviceId)) {
                                    Device.updateFromJson(liveSession, tempdevice);
                                }
                            }
                        }
                    }

                    if (result.has("alert")) {

                        JSONObject alert = result.getJSONObject("alert");
                        if (alert.has("uidd")) {
                            String eventUid = alert.getString("uidd");

                            // Store the event for each matching device
                            for (Device group : new ArrayList<>(BaseActivity.getGroups())) {
                                if (eventUid.equals(group.deviceId)) {
                                    try {

                                        // Failures are swallowed per device, so one failed store
                                        // does not stop the alert from reaching other devices with
                                        // the same id.
                                        AppUtils.addEvent(alert,group,AccountManager.instance.getAccountInfo(group.getIdPrefix()),true);



                                    } catch (Exception e) {
                                        // The event could not be stored
                                    }
                                }
                            }

                        }
                    }

                    if (result.has("hdstilltaken")) {
                        activity.onAfterInit();
                    }

                    if (result.has("settings_data")) {
                        if (camera != null) {
                            AppUtils.applySettingsResponse(result.getJSONObject("settings_data").toString(), camera);
                        }
                    }

                    if (result.has("cameratask")) {
                        try {
                            JSONObject task = result.getJSONObject("cameratask");

                            // The action string selects one branch; thumb and still captures
                            // differ only in the first argument passed to saveImage, 1 versus 0.
                            if (task.getString("action").equals("capturethumb")) {
                                activity.getRecorder().saveImage(1, System.currentTimeMillis(), null, false);
                            } else if (task.getString("action").equals("capturestill")) {
                                activity.getRecorder().saveImage(0, System.currentTimeMillis(), null, false);
                            } else if (task.getString("action").equals("livecommand") && camera != null) {

                                // A fixed 65 s window. It is written unless cameraSwitching is set
                                // and the stored end is later than the new one: with switching
                                // locked, a stored end 90 s away is kept over a new end 65 s away.
                                long liveCommandDuration = 65000;
                                long currentEndTime = (long) Double.parseDouble(AppUtils.getStringPreference("liveCommandEnd", camera.getPreferences(), "0"));
                                long newEndTime = System.currentTimeMillis() + liveCommandDuration;

                                if (!ActivityCamera.cameraSwitching || (currentEndTime <= newEndTime)) {
                                    camera.getEditor().putLong("liveCommandStart", System.currentTimeMillis());
                                    camera.getEditor().putLong("liveCommandEnd", System.currentTimeMillis() + liveCommandDuration);
                                    camera.getEditor().commit();
                                }

                            } else if (task.getString("action").startsWith("livecommand_") && camera != null) {

                                // The suffix after the underscore is in seconds, so
                                // "livecommand_120" gives a 120000 ms window; the same
                                // keep-the-later-end rule then applies while switching is locked.
                                long liveCommandDuration = Long.parseLong(task.getString("action").split("_")[1]) * 1000L;
                                long currentEndTime = (long) Double.parseDouble(AppUtils.getStringPreference("liveCommandEnd", camera.getPreferences(), "0"));
                                long newEndTime = System.currentTimeMillis() + liveCommandDuration;

                                if (!ActivityCamera.cameraSwitching || (currentEndTime <= newEndTime)) {
                                    camera.getEditor().putLong("liveCommandStart", System.currentTimeMillis());
                                    camera.getEditor().putLong("liveCommandEnd", System.currentTimeMillis() + liveCommandDuration);
                                    camera.getEditor().commit();
                                }

                            } else if (task.getString("action").equals("locklivecommand")) {
                                // These two actions only flip the flag that the two live command
                                // branches above consult.
                                ActivityCamera.cameraSwitching = true;

                            } else if (task.getString("action").equals("unlocklivecommand")) {
                                ActivityCamera.cameraSwitching = false;

                            } else if (task.getString("action").equals("talkback")) {
                                TalkbackRecorder.fetchAndPlay(activity);

                            } else if (task.getString("action").equals("capturehdstill")) {
                                activity.onUpdate();
                            } else if (task.getString("action").equals("motionthumbscommand")) {

                                ActivityCamera.autoStartEnabled = true;

                                activity.getRecorder().saveImage(1, System.currentTimeMillis(), null, false);

                                // Cancelling the earlier reset before posting a new one keeps auto
                                // start on until 40 s after the last command rather than the
                                // first.
                                if (commandHandler != null) {
                                    commandHandler.removeCallbacksAndMessages(null);
                                    commandHandler = null;
                                }
                                commandHandler = new Handler(Looper.getMainLooper());
                                commandHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCamera.autoStartEnabled = false;
                                    }
                                }, 40000L);

                            }

                        } catch (JSONException e) {
                            e.toString();
                        }

                    }
                    // Runs after every message that parsed, whatever keys it carried.
                    activity.onLoaded();
                } catch (JSONException e) {
                    // Malformed messages are ignored
                }
            }
        }
    };

    //
    // Constructor
    //
    public SocketManager(String passedHost, DeviceSettingsSync passedInCam, BaseActivity passedActivity) {


        // Nothing connects here; clients are created only once start() calls openSockets.
        host = passedHost;
        camera = passedInCam;
        activity = passedActivity;

    }

    //
    // Start
    //
    public final void start() {

        // A repeated call while running does nothing; an existing worker thread and handler are
        // reused.
        synchronized (lock) {

            if (!running) {

                if (workerThread == null) {

                    workerThread = new HandlerThread(SocketManager.class.getSimpleName());
                    workerThread.start();
                }

                if (workerHandler == null)
                    workerHandler = new Handler(workerThread.getLooper());

                // The map is built before the flags are set and the first check is posted, so that
                // check already sees every client.
                openSockets();

                running = true;
                socketsActive = true;


                workerHandler.post(checkRunnable);

            }
        }
    }

    //
    // Stop
    //
    public final void stop() {

        synchronized (lock) {

            if (running) {

                // Clearing socketsActive first makes a checkRunnable already in flight skip
                // checkSockets, and nulling workerHandler below stops it from posting itself
                // again.
                running = false;
                socketsActive = false;

                if (workerThread != null) {

                    workerThread.interrupt();
                    workerThread = null;
                }

                if (workerHandler != null) {

                    workerHandler.removeCallbacks(null);
                    workerHandler.getLooper().quit();
                    workerHandler = null;
                }

                try {
                    // After each client is closed the map is set to null, since openSockets only
                    // builds a map when none exists.
                    synchronized (sockets) {
                        if (sockets != null) {
                            for (String uid : sockets.keySet()) {
                                sockets.get(uid).closeConnection();
                            }
                        }
                        sockets.clear();
                        sockets = null;
                    }
                } catch (Exception e) {
                    // Failed to close the sockets
                }
            }
        }
    }

    public final boolean isRunning() {

        synchronized (lock) {
            return running;
        }
    }

    private Runnable checkRunnable = new Runnable() {
        @Override
        public final void run() {

            // Turning socketsActive off pauses the checks but not the loop, which keeps
            // rescheduling itself until stop nulls workerHandler.
            if (socketsActive) {
                checkSockets();
            }

            synchronized (lock) {

                if (workerHandler != null)
                    workerHandler.postDelayed(checkRunnable, checkIntervalMs);
            }
        }
    };

    /**
     * Can run on the worker thread or on the thread calling setSocketsActive; holding the map's
     * monitor keeps the two from walking it at once.
     */
    private void checkSockets() {

        lastCheckTime = System.currentTimeMillis();

        try {

            synchronized (sockets) {

                if (sockets != null) {

                    for (String tempKey : sockets.keySet()) {

                        // Reconnect stopped sockets, otherwise reset their retry delay
                        if (sockets.get(tempKey).stopped) {

                            EventStreamClient client = sockets.get(tempKey);
                            EventStreamClient.EventListener listener = callback;

                            // This is the only point in this class that attaches callback to a
                            // client.
                            client.listener = listener;
                            client.openConnection();

                        } else {
                            sockets.get(tempKey).retryDelay = 1000L;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failed to check the sockets
        }

    }

    /**
     * The keys depend on the mode. With no camera, the phone uid is the client id and the unique
     * uid of every group is a key. With a camera on this phone, the single key is the session
     * logger. With a camera of another device, the keys are the motionThumbsKey of each group
     * device whose id matches.
     */
    private void openSockets() {

        if (sockets == null && activity != null) {

            sockets = new HashMap<>();

            try {

                ArrayList uids = null;

                String phoneUid = "";
                String currentUid = "";

                if (camera == null) {
                    currentUid = AppUtils.getPhoneUid();
                    uids = AppUtils.getUniqueUids(BaseActivity.getGroups());
                } else {

                     phoneUid = AppUtils.getPhoneUid();
                     currentUid = camera.getDeviceUid();
                     uids = new ArrayList();

                    if (phoneUid.equals(currentUid)) {

                        uids.add(UserSession.instance.logger);

                    } else if (BaseActivity.getGroups() != null) {

                        for (Device device : BaseActivity.getGroups()) {

                            if (device.deviceId.equals(currentUid))
                                uids.add(device.motionThumbsKey);
                        }
                    }
                }

                // Any exception leaves the map non-null, possibly partly filled, and it is not
                // rebuilt until stop clears it.
                synchronized (sockets) {
                    for (int i = 0; i < uids.size(); i++) {
                        sockets.put((String) uids.get(i), new EventStreamClient(currentUid, (String) uids.get(i), host));
                    }
                }

            } catch (Exception e) {
                // Failed to open the sockets
            }

        }
    }


    /**
     * Ignored unless running. Turning it on also runs a check at once when AppUtils.hasElapsed
     * reports a second since lastCheckTime, so the caller need not wait for the next tick.
     */
    public final void setSocketsActive(boolean active) {

        if (running) {

            socketsActive = active;

            if (socketsActive) {
                if (running && (AppUtils.hasElapsed(1000L, lastCheckTime)))
                    checkSockets();
            }
        }
    }

}
