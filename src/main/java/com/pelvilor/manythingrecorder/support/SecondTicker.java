/*
 * Runs a once-per-second supervision loop on its own thread for the camera activity. Before
 * looping, run does several setup steps: it makes sure the auto-start service is running, loads
 * the live-request window and still-image interval, files any crash report and starts the camera.
 * It also re-queues the saved stop event, once while the class stays loaded. Each tick then walks
 * a fixed sequence of independent try blocks: alert images, chunk pausing for live, motion/audio
 * batching and alert timing, recording-mode choice from the upload backlog, stop events, stall
 * recovery, stills and live start/stop, dimming, status and memory reports, and stream restarts.
 * State is shared through ActivityCamera's static flags, the camera instance and the MetadataQueue
 * singleton. A failure in one block is logged through logDebugError without skipping the rest of
 * the tick.
 */
package com.pelvilor.manythingrecorder.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.WindowManager;

import com.pelvilor.autostart.PelvilorAutoStartService;
import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.motion.NoMovementCounter;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.DebugLog;
import com.pelvilor.utils.PreferenceKeys;

import java.io.File;

import org.json.JSONArray;

/**
 * SecondTicker runs once a second while the camera activity is alive: it keeps the auto-start service
 * running and drives recording mode, still images, live streaming and periodic reports.
 */
public class SecondTicker extends Thread {

    /**
     * Read at the top of every loop pass, so setting it false from another thread ends the loop
     * only after the current tick and its sleep finish; run sets it true itself, so clearing it
     * before start has no effect.
     */
    public volatile boolean running;

    /**
     * Dependencies necessary to engage our functionality
     */
    private ActivityCamera camera;
    /**
     * Shared MetadataQueue singleton bound in the constructor; it holds the motion/audio batch
     * under its lock, the upload queues used to size the backlog, and the stop and stream-request
     * events.
     */
    private MetadataQueue sessionLog;
    /**
     * Counts the ready answers isStillModeReady has given while the stream client is streaming;
     * reset to zero only when that method sees no live command.
     */
    private int wowzaCheckCount;
    /**
     * Last stream server address seen while live is commanded; null until the first such tick,
     * when it is seeded with the current address so that tick triggers no stop.
     */
    private String lastServerAddress;

    /**
     * 30,000 ms between alive reports sent while no session is active.
     */
    private final int pollIntervalMs = 30 * 1000;
    private final int modeOnMotion = 1;
    private final int modePaused = 2;
    private final int modeContinuous = 3;
    /**
     * Compared with a post-incremented counter, so the stop event is saved on every 21st tick
     * rather than every 20th.
     */
    private final int stopDataInterval = 20; // 20 seconds between stop data.
    /**
     * Ticks an alert may last before the posted clears of motion alerting and the audio trigger
     * begin; at one tick per second, 900 ticks is 15 minutes.
     */
    private final int motionAlertTicks = 900; // 15 minutes.

    private final int streamCheckTicks = 1800; // 30 minutes of dead stream triggers re-connect.

    /**
     * Mode value that selects the adaptive backlog rules; modeMotionFallback shares the value 1
     * with modeOnMotion.
     */
    private final int modeNone = 0;
    private final int modeMotionFallback = 1;
    /**
     * Static copy of the last computed backlog, returned by getBufferedCount; its unit depends on
     * the status code that produced it.
     */
    private static int bufferedCount = 0;
    /**
     * Configured network behaviour, compared with modeNone and modeMotionFallback; any other value
     * forces continuous recording.
     */
    public int mode;
    private int stopDataCounter = 0;
    private int streamWanted = 0;
    private int streamStalledTicks = 0;
    /**
     * Lies outside the mode constants, so any constant chosen on the first evaluation counts as a
     * change; in adaptive mode a backlog of 1 to 299 leaves it at -200 until a threshold or an
     * empty backlog is reached.
     */
    private int recordingState = -200; // -200 = unknown
    /**
     * Static; set true when the fallback state is applied and false when continuous is applied,
     * before camera.applyRecordingMode is called.
     */
    public static boolean motionRecording = false;
    private int lastAlertState = 0;
    private final long amazonFixIntervalMs = 4 * 60 * 60 * 1000;
    private final long memoryReportIntervalMs = 15 * 60 * 1000;
    private final long checkIntervalMs = 30 * 1000;
    private final long alertDelayMs = 20 * 1000;

    /**
     * Written by this loop from the live window on every tick and forced false while offline; read
     * by isStillModeReady and the restart section.
     */
    public static volatile boolean liveCommand = false; // set while a live stream is requested
    /**
     * Ensures one stream-request event per live window; cleared whenever the clock is outside the
     * window.
     */
    private boolean liveCommandSent = false;
    /**
     * Epoch-millisecond bounds of the requested live window, loaded by loadLiveCommandTimes; live
     * is wanted when liveStart <= now < liveEnd.
     */
    private long liveStart = 0;
    private long liveEnd = 0;
    /**
     * Static, so the stored stop event is re-queued only by the first ticker to run while the
     * class stays loaded, not by later instances.
     */
    public static boolean started = false;

    /**
     * Initial still interval from the first stills setting, e.g. a value of 30 gives 30,000 ms;
     * loadStillInterval replaces it from the StillImageInterval preference.
     */
    private long stillIntervalMs = ((int) ActivitySettingsNew.stillsIntervalValues[0]) * 1000;
    /**
     * Starts at zero, so the first eligible tick takes a still at once; lastMemoryReport and
     * lastStatusTime likewise make those reports fire on the first tick.
     */
    private long lastStillTime = 0;
    /**
     * Set at construction, so the first alive report without a session comes at least 30 seconds
     * later.
     */
    private long lastPollTime = System.currentTimeMillis();
    private long lastTickTime = 0;
    private long lastMemoryReport = 0;
    private long lastStatusTime = 0;

    private final String simpleName = SecondTicker.class.getSimpleName();
    private final String fullName = simpleName + "." + SecondTicker.class.getSimpleName();

    private long startTime = System.currentTimeMillis();
    private double lowThreshold=0.15;
    private double midThreshold=0.3;
    private double highThreshold=0.55;

    /**
     * Takes the default no-network behaviour as mode and binds the shared MetadataQueue; nothing
     * runs until the thread is started.
     */
    public SecondTicker(ActivityCamera cam){
        this.mode = PreferenceKeys.DEFAULT_NO_NETWORK_BEHAVIOUR;
        this.camera = cam;
        this.sessionLog = MetadataQueue.INSTANCE;
    }

    @Override
    public void run(){
        this.running = true;
        try {
            String myService = PelvilorAutoStartService.class.getName();
            // Searches the running services by class name and starts the auto-start service only
            // when no entry matches, so an already running service gets no second start.
            ActivityManager manager = (ActivityManager)camera.getSystemService(Context.ACTIVITY_SERVICE);
            boolean autoStartRunning = false;
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
                if (myService.equals(service.service.getClassName()))
                    autoStartRunning = true;
            }

            if (!autoStartRunning) {
                Intent intent = new Intent(camera.getApplicationContext(), PelvilorAutoStartService.class);
                camera.startService(intent);
            }
        } catch (Exception e) {
            logDebugError(e.toString());
        }


        try {
            // Loads the live window and still interval once before the loop; later changes reach
            // this ticker only through another call to the public loader.
            loadLiveCommandTimes(camera.preferences);
        } catch (Exception e) {
            logDebugError(e.toString());
        }

        try {
            // A non-empty crash report is filed as a crash event through the recorder before the
            // camera is started.
            String crashReport = net.ixvaza.streaming.h.g.readCrashReports();
            if (crashReport != null && !crashReport.isEmpty()) {
                camera.getRecorder().addEvent(camera.getRecorder().eventFactory.crashEvent(crashReport), false);
            }
        } catch (Exception e) {
            logDebugError(e.toString());
        }

        // get camera running early.
        try {
            // Each setup step has its own try, so a failure here still lets the stop-event step
            // and the loop run.
            camera.startCamera();
        } catch (Exception e) {
            logDebugError(e.toString());
        }

        // Write stop data.
        try {
            // The static started flag is set even when reading or queuing the stop event fails, so
            // that step is not retried.
            if (!started) {
                try {
                    // send a stop/stream event for this session.
                    sessionLog.addEvent(MetadataQueue.readStopEvent(), true);
                } catch (Exception e) {
                    e.toString();
                }
                started = true;
            }
        } catch (Exception e) {
            logDebugError(e.toString());
        }

        while (this.running){

            long nowMs = System.currentTimeMillis();
            new StringBuilder("Debug-ImageBurst: SecondTicker taken: ").append(nowMs - lastTickTime).append("ms");
            // nowMs is the tick's single clock reading; the live window, still timing, dimming and
            // report intervals all compare against it, and the closing sleep is measured from it.
            lastTickTime = nowMs;


            try {
                // While an auto-start alert is running, an image is saved on every tick, about one
                // per second.
                if (ActivityCamera.autoStartEnabled && ActivityCamera.alertInProgress) {
                    camera.getRecorder().saveImage(1, System.currentTimeMillis(), null, false);
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            try {
                camera.onTick();
            } catch (Exception e1) {
                logDebugError(e1.toString());
            }

            try {
                if (camera != null) {
                    // With PrioritiseLiveOverChunks set, mp4 output is paused while
                    // streamClient.queuedFrames() is 50 or more. In every other case it is unpaused.
                    if (AppUtils.getBooleanPreference("PrioritiseLiveOverChunks", camera.preferences) && camera.streamClient != null && camera.streamClient.isStreaming()) {
                        int videoCount = camera.streamClient.queuedFrames();
                        // With 49 queued frames mp4 output keeps running and with 50 it pauses;
                        // the flag is recomputed every tick, so it clears as soon as the queue
                        // drains below 50.
                        camera.getRecorder().mp4Paused = (videoCount >= 50);
                        new StringBuilder("Video Sample count: ").append(videoCount).append(" prioritising live stream: ").append(camera.getRecorder().mp4Paused);
                    } else {
                        camera.getRecorder().mp4Paused = false;
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // Readings are batched and alerts timed only while a session is active with a motion
            // controller; otherwise, once logged in, a metadata save every 30 s serves as the
            // alive signal.
            try {
                // motion and audio readings are only collected during an active session.
                if (camera.motionController != null && ActivityCamera.sessionActive) {

                    float motionReading;
                    if (camera.motionController.detector != null) {
                        DebugLog.isEnabled();
                        new StringBuilder("lastMotionReading=").append(camera.motionController.detector.analyzer.score);
                        motionReading = camera.motionController.detector.analyzer.score;
                    } else {
                        motionReading = 0.0F;
                    }
                    // Truncates the score toward zero, so 3.9 is batched as 3 and anything below 1
                    // as 0.
                    int roundedMotion = (int) motionReading;

                    // Feeds the detector's unchanged-pixel flag (false without a detector) to
                    // NoMovementCounter; when it reports no movement and a preview surface exists,
                    // the frozen preview is restarted.
                    if (NoMovementCounter.checkNoMovement(camera.motionController.detector != null ? camera.motionController.detector.pixelUnchanged : false)) {
                        if (camera.previewSurface != null) {
                            net.ixvaza.streaming.h.g.restartFrozenPreview();
                        }
                    }

                    // batch motion and audio readings; the batch is flushed every 30 readings.
                    int audioReading = camera.streamClient.audioLevel();

                    // Both arrays start together under lock, and the batch start is stamped
                    // when either was missing. The flush fires at exactly 30 audio entries, about
                    // 30 seconds at one reading per tick.
                    synchronized (sessionLog.lock) {
                        boolean newBatch = false;
                        if (sessionLog.audioData == null) {
                            newBatch = true;
                            sessionLog.audioData = new JSONArray();
                        }
                        if (sessionLog.videoData == null) {
                            newBatch = true;
                            sessionLog.videoData = new JSONArray();
                        }
                        if (newBatch) {
                            sessionLog.intervalStartTime = System.currentTimeMillis();
                        }
                        sessionLog.videoData.put(roundedMotion);
                        sessionLog.audioData.put(audioReading);
                        if (sessionLog.audioData.length() == 30) {
                            sessionLog.flushInterval();
                        }
                    }

                    // Stored on the camera, then copied into a final local so the posted Runnable
                    // feeds the level read on this tick even if camera.audioLevel changes before
                    // it runs.
                    camera.audioLevel = audioReading;
                    final int audio = camera.audioLevel;

                    if (camera.audioTrigger != null && camera.audioTriggerEnabled) {
                        camera.audioTrigger.post(new Runnable() {
                            public void run() {
                                camera.audioTrigger.feedLevel(audio);
                            }
                        });
                    }

                    boolean motionOrAudio;
                    if (ActivityCamera.alertInProgress) {
                        // alertTicks grows once per alert tick and is held at zero on every tick
                        // without an alert.
                        camera.alertTicks++;
                        // the alert has overrun.
                        if (camera.alertTicks > motionAlertTicks) {

                            if (camera.motionController != null) {
                                // Both clears are handed to motionController.post and
                                // audioTrigger.post rather than done on this thread, so they take
                                // effect later.
                                camera.motionController.post(new Runnable() {
                                    public void run() {
                                        camera.motionController.detector.analyzer.alerting = false;
                                    }
                                });
                            }
                            if (camera.audioTrigger != null) {
                                camera.audioTrigger.post(new Runnable() {
                                    public void run() {
                                        camera.audioTrigger.stopAudioTrigger();
                                    }
                                });
                            }

                        }

                        // The motion latch (alertLatched) is cleared only once the alert is at least 7 ticks old.
                        if (camera.motionController != null && (camera.motionController.detector != null ? camera.motionController.detector.analyzer.alertLatched : false) && camera.alertTicks >= 7) {
                            camera.motionController.post(new Runnable() {
                                public void run() {
                                    camera.motionController.detector.analyzer.alertLatched = false;
                                }
                            });
                        }

                        if (camera.motionController != null) {
                            // Movement is read before the posted clear of motionDetected runs on the
                            // motion controller's thread.
                            motionOrAudio = camera.motionController.detector != null ? camera.motionController.detector.analyzer.motionDetected : false;
                            camera.motionController.post(new Runnable() {
                                public void run() {
                                    camera.motionController.detector.analyzer.motionDetected = false;
                                }
                            });
                        } else {
                            motionOrAudio = false;
                        }

                        if (camera.audioTrigger != null) {
                            // determine if audio or motion is active.
                            motionOrAudio = motionOrAudio || camera.audioTrigger.triggered;
                            // Clearing triggered right after reading means each detection
                            // keeps the alert alive for one tick only.
                            camera.audioTrigger.triggered = false;
                        }

                        // quietTicks counts consecutive ticks with neither motion nor an audio
                        // trigger; any detection sets it back to zero.
                        if (motionOrAudio) {
                            // reset timer
                            camera.quietTicks = 0;
                        } else {
                            camera.quietTicks++;
                            // With >, the alert ends on the 21st quiet tick, and the end time
                            // passed is now minus 15 s: at now = 1,000 s, timeAlert = 1,000 − 20 +
                            // 5 = 985, cast to whole seconds.
                            if (camera.quietTicks > 20) {
                                double timeNow = ((double) System.currentTimeMillis() / 1000);
                                double timeAlert = timeNow - 20 + 5;
                                camera.endAlert((long) timeAlert);
                            }
                        }
                    } else {
                        // Outside an alert the counter stays at zero, so the next alert starts
                        // counting from one.
                        camera.alertTicks = 0;
                    }
                } else if (nowMs - lastPollTime >= pollIntervalMs && ActivityCamera.loggedIn) {
                    // we cant record motion data but we still need to report we are alive.
                    sessionLog.saveMetadata();
                    lastPollTime = nowMs;
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // Pick the recording mode from the upload backlog and the free disk space.
            do {
                // do/while(false) lets the break below leave the block with recordingState and
                // bufferedCount unchanged. For status codes 3 and 4 the backlog is the size of
                // queue 2; for 2 and 5 it is the size of queue 3 times 30, so 20 entries count as
                // 600.
                try {

                    // get my upload queue length.
                    int code = ActivityCamera.statusCode;
                    int newStatus = recordingState;
                    int bufLen = 0;
                    if (code == 3 || code == 4) {
                        bufLen = sessionLog.getQueue(2).size();
                    } else if (code == 5 || code == 2) {
                        bufLen = sessionLog.getQueue(3).size() * 30;
                    } else {
                        // no backlog to judge in other states.
                        break;
                    }

                    // Adaptive rules with hysteresis: 600 or more pauses; once paused, the
                    // fallback returns only at 300 or less; from any other state 300 or more moves
                    // to the fallback. From paused, 450 stays paused and 300 switches to the
                    // fallback; below 300 the previous state is kept.
                    if (mode == modeNone) {
                        // adaptive mode.

                        if (bufLen >= 600) {
                            newStatus = modePaused;
                        } else if (recordingState == modePaused && bufLen <= 300) {
                            newStatus = modeMotionFallback;
                        } else if (bufLen >= 300 && recordingState != modePaused) {
                            newStatus = modeMotionFallback;
                        }
                    } else if (mode == modeMotionFallback) {
                        // In fallback mode only the switch into the fallback is applied; a paused
                        // state, or a lower backlog, keeps the previous state until the backlog
                        // empties.
                        if (bufLen >= 300 && recordingState != modePaused) {
                            newStatus = modeMotionFallback;
                        }
                    } else {
                        newStatus = modeContinuous;
                    }

                    // An empty backlog overrides the mode rules and returns to continuous; the
                    // disk check below can still override it.
                    if (bufLen <= 0) {
                        newStatus = modeContinuous;
                    }

                    // pause when the disk is full and old footage may not be deleted.
                    boolean diskSpaceAvailable = AppUtils.isDiskSpaceAvailable(true);
                    boolean deleteWhenDiskFull = AppUtils.getBooleanPreference("DeleteWhenDiskFull", camera.preferences);

                    // The disk check runs last, so a full disk without permission to delete forces
                    // pause whatever the backlog.
                    if (!diskSpaceAvailable && !deleteWhenDiskFull) {
                        newStatus = modePaused;
                    }

                    // Only a change emits the fallback event and calls applyRecordingMode, so a
                    // steady state does no work here.
                    if (newStatus != recordingState) {
                        String networkMode = "unknown";

                        // The reported label is not the state alone: continuous is reported as
                        // "rom" when RecordOnMotionEnabled is set.
                        if (newStatus == modePaused) {
                            networkMode = "paused";
                        } else if (newStatus == modeMotionFallback) {
                            networkMode = "rom";
                        } else if (newStatus == modeContinuous) {
                            if (AppUtils.getBooleanPreference("RecordOnMotionEnabled", camera.preferences)) {
                                networkMode = "rom";
                            } else {
                                networkMode = "continuous";
                            }
                        }
                        camera.getRecorder().addEvent(camera.getRecorder().eventFactory.romFallbackEvent(networkMode, mode), false);
                        // Each branch sets streamPaused, and motionRecording where relevant,
                        // before calling applyRecordingMode; the paused branch leaves
                        // motionRecording as it was.
                        switch (newStatus) {
                            case modePaused:
                                ActivityCamera.streamPaused = true;
                                camera.applyRecordingMode();
                                break;
                            case modeMotionFallback:
                                ActivityCamera.streamPaused = false;
                                motionRecording = true;
                                camera.applyRecordingMode();
                                break;
                            case modeContinuous:
                                ActivityCamera.streamPaused = false;
                                motionRecording = false;
                                camera.applyRecordingMode();
                                break;
                        }
                    }

                    // Saved even when the state did not change, so getBufferedCount reflects the
                    // latest backlog in the unit of the current status code.
                    bufferedCount = bufLen;
                    recordingState = newStatus;

                } catch (Exception e) {
                    logDebugError(e.toString());
                }
            } while (false);

            // write stop data
            try {
                // Post-increment means the test sees 0 through 20 and fires on 20, so a stop event
                // is saved every 21 ticks. If building or saving it throws, the counter is not
                // reset and the save is tried again on each later tick.
                if (stopDataCounter++ >= stopDataInterval) {
                    // now send a stop/stream event for this session.
                    MetadataQueue.saveStopEvent(sessionLog.eventFactory.stopEvent(camera));
                    stopDataCounter = 0;
                }
            } catch (Exception e) {
                try {
                    new StringBuilder("Failed to capture stop data :").append(e.toString()).toString();
                } catch (Exception e1){
                    logDebugError(e1.toString());
                }
            }

            // Check if we need to reconnect the stream due to dead feed.
            try {
                // Stalled ticks accumulate only while streamClient.e is set and a session is
                // active. A reconnect needs more than 1800 of them, about 30 minutes, no alert,
                // and streamClient.isStreaming() false.
                if (camera.streamClient != null && camera.streamClient.e) {
                    if (ActivityCamera.sessionActive) {
                        // streamStalledTicks is cleared only after reconnectStream, not when
                        // streamClient.e clears or a session ends, so ticks from separate periods
                        // add up.
                        streamStalledTicks++;
                        if (streamStalledTicks > streamCheckTicks && !ActivityCamera.alertInProgress) {
                            if (!camera.streamClient.isStreaming()) {
                                camera.reconnectStream();
                                streamStalledTicks = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // fix for amazon device recovery scheme
            try {
                // Runs only when Build.MANUFACTURER equals the given string exactly and
                // AppUtils.hasElapsed reports amazonFixIntervalMs (14,400,000 ms) since
                // camera.lastFixTime.
                if (Build.MANUFACTURER.equals("Amazon") && AppUtils.hasElapsed(amazonFixIntervalMs, camera.lastFixTime)) {
                    // only one fix at a time.
                    if (!camera.applyingFix) {
                        // applyingFix is set before either branch so later ticks skip this work. A
                        // missing fix.mp4 is recorded on a background thread; an existing one is
                        // sent only outside an alert, with the flag cleared in sendMp4's callback,
                        // or at once when sending is skipped.
                        camera.applyingFix = true;
                        File mp4 = new File(camera.getFilesDir(), "fix.mp4");
                        if (!mp4.exists()) {
                            new Thread() {
                                public void run() {
                                    // let's generate some mp4 data
                                    camera.startMp4Capture(mp4);
                                }
                            }.start();
                        } else {
                            if (!ActivityCamera.alertInProgress && camera.streamClient != null) {
                                camera.streamClient.sendMp4(mp4.getPath(), new Runnable() {
                                    public void run() {
                                        camera.applyingFix = false;
                                    }
                                });
                            } else {
                                camera.applyingFix = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // during an alert, keep the stream marked with the alert timestamp.
            try {
                if (camera.alertMarker != null && ActivityCamera.alertInProgress) {
                    // Re-applied on every alert tick with ActivityCamera.alertTimestamp.
                    camera.alertMarker.setUploadedAt(true, ActivityCamera.alertTimestamp);
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            try {
                // Stills and live control run only while the backlog/disk logic has not paused the
                // stream and a session is active.
                if (!ActivityCamera.streamPaused && ActivityCamera.sessionActive) {

                    // working out if we are asked for live.
                    if (liveEnd > nowMs && liveStart <= nowMs) {
                        liveCommand = true;
                        if (!liveCommandSent) {
                            String sendBy = camera.preferences.getString("LastSetBy", "Unknown");
                            sessionLog.addEvent(sessionLog.eventFactory.streamRequestEvent(sendBy), true);
                            liveCommandSent = true;
                        }
                    } else {
                        // outside the requested live window.
                        liveCommand = false;
                        liveCommandSent = false;
                        // Leaving the window also clears cameraSwitching along with the live
                        // flags.
                        ActivityCamera.cameraSwitching = false;
                    }

                    new StringBuilder("liveCommand: ").append(liveCommand);

                    // isStillModeReady changes wowzaCheckCount and can be called twice in one
                    // tick, here and in the interval branch below, so its ten ready answers while
                    // streaming can run out within five ticks.
                    if (isStillModeReady() || ActivityCamera.statusCode == 3 || ActivityCamera.statusCode == 4) {

                        String tag = null;
                        boolean shouldTakeStill = true;
                        // Defaults to the preference interval; outside record-on-motion a ready
                        // still mode uses the first stills setting instead, so the two intervals
                        // can differ.
                        long sinceLastStill = stillIntervalMs;

                        if (ActivityCamera.alertInProgress == true) {
                            tag = "in_alert_still";
                        }

                        // do we even want to take stills:
                        // if we are using ROM, then no still will be taken unless in alert or live-stream.
                        if (ActivityCamera.recordOnMotion) {
                            // With record-on-motion on, stills are taken only during an alert or
                            // an active live command.
                            if (!liveCommand && !ActivityCamera.alertInProgress) {
                                shouldTakeStill = false;
                            }

                        } else {
                            if (isStillModeReady()) {
                                sinceLastStill = ((int) ActivitySettingsNew.stillsIntervalValues[0]) * 1000;
                            }
                        }

                        if (shouldTakeStill && nowMs - lastStillTime >= sinceLastStill) {
                            // Codes 3 and 4 pass true as backOfQueue to saveImage; the tag marks
                            // stills taken during an alert.
                            boolean backOfQueue = ActivityCamera.statusCode == 3 || ActivityCamera.statusCode == 4;
                            sessionLog.saveImage(0, System.currentTimeMillis(), tag, backOfQueue);
                            String nowTag = "Still-image taken after "+(stillIntervalMs / 1000)+" seconds";
                            new StringBuilder(nowTag).toString();
                            lastStillTime = nowMs;
                        }
                    }

                    // start or stop the live stream.
                    if (ActivityCamera.statusCode != 3 && ActivityCamera.activityVisible) {
                        // Offline overrides the live window for the rest of this tick, including
                        // the restart section; the window check sets liveCommand again on the next
                        // tick.
                        if (BaseActivity.offline) {
                            // make sure live-stream does not start when offline.
                            liveCommand = false;
                        }

                        if (!liveCommand) {
                            if (camera.streamClient.isStreaming()) {
                                new StringBuilder("StopStream: starting to stop stream : ").append(System.currentTimeMillis());
                                camera.streamClient.stopStream();
                            }
                        } else if (!AppUtils.isCameraRecording()) {

                            // ensure we are connected to the correct (latest) wowza server, disconnect and re-establish with new server.
                            try {
                                // A change of UserSession's server address while live stops the
                                // current stream once and remembers the new address; the start
                                // check below then runs if the client no longer reports streaming.
                                if (lastServerAddress == null) {
                                    lastServerAddress = UserSession.instance.wowzaAddress;
                                }

                                if (lastServerAddress != null && !UserSession.instance.wowzaAddress.equals(lastServerAddress)) {
                                    // disconnect stream,
                                    camera.streamClient.stopStream();

                                    // get new address ready for re-check.
                                    lastServerAddress = UserSession.instance.wowzaAddress;
                                }
                            } catch (Exception e) {
                                 new StringBuilder("Unable to check wowza: ").append(e.toString()).toString();
                            }

                            // force stream connected always when WE are meant to be streaming.
                            if (!camera.streamClient.isStreaming()) {
                                // Each start attempt first reapplies the credentials and then
                                // requires client.h.a and client.h.e to be non-null; a null throws
                                // IllegalStateException, which the catch below swallows.
                                try {
                                    // always must call set session: credentials:
                                    AppUtils.configureStreamCredentials(camera.streamClient);

                                    net.ixvaza.streaming.g.a client = camera.streamClient;
                                    if (client.h.a == null) {
                                        throw new IllegalStateException("setServerAddress(String,int) has not been called !");
                                    }
                                    if (client.h.e == null) {
                                        throw new IllegalStateException("setSession() has not been called !");
                                    }
                                    // When client.d_3 is false the start is refused and logged;
                                    // client.b is post-incremented on each refusal, and the stack
                                    // dump begins once its previous value exceeds 10, e.g. from
                                    // the twelfth refusal if it starts at 0.
                                    if (!client.d_3) {
                                        client.log("Can't start stream when Session is inactive.");
                                        if (client.b++ > 10) {
                                            net.ixvaza.streaming.h.g.dumpStackTrace(Thread.currentThread().getStackTrace());
                                        }
                                    } else if (!net.ixvaza.streaming.h.g.configuringEncoder
                                            && !net.ixvaza.streaming.h.g.switchingCamera
                                            && net.ixvaza.streaming.h.g.isSurfaceReady()) {
                                        // Starts only when no encoder configuration or camera
                                        // switch is under way and the surface is ready; the
                                        // completion Runnable does nothing.
                                        client.startStream(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        client.log("Can't start stream when:  configuring: "
                                                + net.ixvaza.streaming.h.g.configuringEncoder + " switching camera: "
                                                + net.ixvaza.streaming.h.g.switchingCamera + " surfaceReady: "
                                                + net.ixvaza.streaming.h.g.isSurfaceReady());
                                    }
                                } catch (Exception e1) {
                                     new StringBuilder("Unable to start stream: ").append(e1.toString());
                                }
                                // Called whenever the client was not streaming at the check,
                                // whether startStream ran, was refused or threw.
                                camera.onStreamStarted();
                            }

                        }
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // Check if we need to dim-off the screen saver.
            try {
                if (camera.screenDimmer != null) {
                    // Dims once idle time passes: with lastTouchTime 10,000 and dimTime 60,000,
                    // dimming applies from nowMs 70,001 on, and a dimTime of 0 disables it. The
                    // zero brightness is re-posted on every idle tick.
                    if (nowMs > (camera.screenDimmer.lastTouchTime + camera.screenDimmer.dimTime) && camera.screenDimmer.dimTime != 0) {
                        camera.screenDimmer.surfaceView.e = true;
                        // The attributes are read and changed on this thread but applied through
                        // runOnUiThread, because window changes are made on the UI thread.
                        final WindowManager.LayoutParams targAttrib = camera.screenDimmer.activity.getWindow().getAttributes();
                        targAttrib.screenBrightness = 0f;
                        camera.screenDimmer.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                camera.screenDimmer.activity.getWindow().setAttributes(targAttrib);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            try {
                // refreshStatus is posted to the UI thread on every tick; the 30-second block
                // below also calls it directly on this ticker thread.
                camera.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        camera.refreshStatus();
                    }
                });
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // Report memory usage.
            try {
                // every 15 minutes.
                if (nowMs - lastMemoryReport > memoryReportIntervalMs) {
                    // Fills camera.memoryInfo with system-wide figures; the Runtime values below
                    // describe this app's heap.
                    camera.activityManager.getMemoryInfo(camera.memoryInfo);
                    final long totalMem = camera.memoryInfo.totalMem;
                    final long availMem = camera.memoryInfo.availMem;
                    final long threshold = camera.memoryInfo.threshold;

                    long free = 0;
                    long total = 0;
                    long max = 0;
                    long freeMemoryBeforeError = 0;
                    long suggestedMax = 0;
                    long used;
                    try {
                        Runtime rt = Runtime.getRuntime();
                        free = rt.freeMemory();
                        total = rt.totalMemory();
                        max = rt.maxMemory();
                        // The memory class is in megabytes, so 256 gives 1024 × 256 × 1024 =
                        // 268,435,456 bytes.
                        suggestedMax = 1024L * (camera.activityManager.getMemoryClass() * 1024L);
                        used = total - free;
                        // Headroom before the heap limit: with max 512 MB, total 200 MB and free
                        // 50 MB, used is 150 MB and 362 MB remain.
                        freeMemoryBeforeError = max - used;
                    } catch (Exception e) {
                        // If reading the runtime fails, used is reported as -1, and any values
                        // read before the failure are kept.
                        used = -1;
                    }

                    new StringBuilder("Android Memory Debug : Available Memory = ").append(availMem)
                            .append(" | Free Size = ").append(free)
                            .append(" | Total Size = ").append(total)
                            .append(" | Used Size = ").append(used)
                            .append(" | Max Memory = ").append(max)
                            .append(" | Suggested Max = ").append(suggestedMax)
                            .append(" | Free Memory Before Error = ").append(freeMemoryBeforeError)
                            .toString();

                    // The event also carries the motion monitor's maximum delta and average
                    // alongside the memory figures.
                    camera.getRecorder().addEvent(camera.getRecorder().eventFactory.memoryEvent(totalMem, availMem, free, total, used, max, suggestedMax, freeMemoryBeforeError, threshold, camera.motionMonitor.getMaxDelta(), camera.motionMonitor.getAverage()), false);
                    lastMemoryReport = nowMs;
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            try {
                // Strict > with lastStatusTime at 0, so the first tick refreshes and later
                // refreshes come every 30,001 ms or more.
                if (nowMs - lastStatusTime > checkIntervalMs) {
                    camera.refreshStatus();
                    lastStatusTime = nowMs;
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // Restart the live stream when the restarter asks for it.
            try {

                // Restart handling applies only while live is commanded and the client is
                // streaming with a restarter present.
                if (liveCommand) {
                    if (camera.streamClient.isStreaming() && camera.streamRestarter != null) {
                        if (ActivityCamera.alertInProgress) {
                            // During an alert, the restarter's verdict restarts the alert stream
                            // from ActivityCamera.alertTimestamp to now; otherwise the last check
                            // is reset and a SplitStreamTask is run.
                            if (camera.streamRestarter.shouldRestart(camera.streamClient)) {
                                camera.restartAlertStream(ActivityCamera.alertTimestamp, System.currentTimeMillis());
                            }
                        } else {
                            if (camera.streamRestarter.shouldRestart(camera.streamClient) && liveCommand) {
                                if (camera.streamRestarter != null) {
                                    StreamRestarter.resetLastCheck();
                                    camera.streamRestarter.new SplitStreamTask().execute(new String[0]);
                                }
                            }
                        }

                        if (camera.streamRestarter != null) {
                            // read and reset flag
                            boolean restartRequested;
                            // The restart flag is read and cleared in one place, and
                            // StreamRestarter.lastForcedRestartMillis is stamped before streamClient.stopStream() runs.
                            if (camera.streamRestarter.restartRequested) {
                                StreamRestarter.lastForcedRestartMillis = System.currentTimeMillis();
                                camera.streamRestarter.restartRequested = false;
                                restartRequested = true;
                            } else {
                                restartRequested = false;
                            }

                            // This only stops the stream; the start logic earlier in the loop can
                            // bring it back on the next tick while live is still commanded.
                            if (restartRequested) {
                                camera.streamClient.stopStream();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            // report a preview surface that has stopped updating.
            try {
                // Reports through surfaceView.f.c when surfaceView.d is set and
                // System.currentTimeMillis() minus surfaceView.j is at least 25,000.
                if (camera.surfaceView != null && camera.surfaceView.d && System.currentTimeMillis() - camera.surfaceView.j >= 25 * 1000) {
                    if (camera.surfaceView.f != null) {
                        camera.surfaceView.f.c("Surface frozen for 15 seconds.");
                    }
                }
            } catch (Exception e) {
                logDebugError(e.toString());
            }

            long ms = System.currentTimeMillis() - nowMs;
            // Sleeps for the rest of the second: a 300 ms tick sleeps 700 ms. A tick of 1,000 ms
            // or more starts the next one at once, so missed seconds are not made up.
            long wait = 1000 - ms;
            if (ms > 1000) {
                String.format("I've taken too long %s milliseconds to process this request!", ms);
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                }catch (InterruptedException e){
                    logDebugError(e.toString());
                }
            }
        }
        this.interrupt();
    }

    /**
     * Files the message as an app debug event prefixed "SecondTickerDebug: "; its own failures are
     * swallowed, so logging from a catch block cannot throw out and stop the loop.
     */
    private void logDebugError(String error){
        try {
            camera.getRecorder().addEvent(camera.getRecorder().eventFactory.appDebugEvent("SecondTickerDebug: "+error), false);
        } catch (Exception e) {}
    }

    /**
     * Reads the live window bounds from liveCommandStart and liveCommandEnd, then reloads the
     * still interval, so one call refreshes both.
     */
    public final void loadLiveCommandTimes(SharedPreferences preferences) {
        liveStart = AppUtils.getLongPreference("liveCommandStart", preferences);
        liveEnd = AppUtils.getLongPreference("liveCommandEnd", preferences);

        // reload the still-image interval
        loadStillInterval(preferences);
    }

    /**
     * Only status codes 2 and 5 with an active live command can be ready. While streamClient.isStreaming()
     * holds, only the first 10 calls return true. The count resets only when liveCommand is false.
     */
    private boolean isStillModeReady() {

        if (ActivityCamera.statusCode == 2 || ActivityCamera.statusCode == 5) {

            // Losing the live command is the only path that resets wowzaCheckCount, which re-arms
            // the ten ready answers.
            if (!liveCommand) {
                wowzaCheckCount = 0;
                return false;
            }

            new StringBuilder("Stills: Connected to wowza for ").append(wowzaCheckCount).toString();
            boolean notStreaming = !camera.streamClient.isStreaming();

            if (notStreaming) {
                return true;
            }
            // while streaming, only the first 10 ticks count as ready.
            if (camera.streamClient.isStreaming() && wowzaCheckCount < 10) {
                wowzaCheckCount++;
                return true;
            }
        }

        return false;
    }

    public final void loadStillInterval(SharedPreferences pref) {
        // The preference is in seconds, so 60 gives 60,000 ms; the product is computed in int
        // before being stored in the long.
        int stillPollIntervalSeconds = AppUtils.getIntPreference("StillImageInterval", pref);
        stillIntervalMs = stillPollIntervalSeconds * 1000;
    }

    /**
     * Returns the backlog from the last evaluated tick, 0 until a status code of 2, 3, 4 or 5 has
     * been seen; being static, it is shared by all ticker instances.
     */
    public static int getBufferedCount() {
        return bufferedCount;
    }

}
