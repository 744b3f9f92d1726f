package com.pelvilor.manythingrecorder.Activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.autostart.BroadcastReceiver;
import com.pelvilor.autostart.CrashHandler;
import com.pelvilor.manythingrecorder.audio.AudioTrigger;
import com.pelvilor.manythingrecorder.motion.CheckAlertTimeoutTask;
import com.pelvilor.manythingrecorder.motion.MotionController;
import com.pelvilor.manythingrecorder.motion.MotionListener;
import com.pelvilor.manythingrecorder.motion.ProcessFrameTask;
import com.pelvilor.manythingrecorder.motion.RestartDetectorTask;
import com.pelvilor.manythingrecorder.motion.SetActiveTask;
import com.pelvilor.manythingrecorder.motion.SetAutoSensitivityTask;
import com.pelvilor.manythingrecorder.motion.StartDetectorTask;
import com.pelvilor.manythingrecorder.motion.StopDetectorTask;
import com.pelvilor.manythingrecorder.settings.MotionGridStore;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.MotionMonitor;
import com.pelvilor.manythingrecorder.support.RecordIndicator;
import com.pelvilor.manythingrecorder.support.ScreenDimmer;
import com.pelvilor.manythingrecorder.support.SecondTicker;
import com.pelvilor.manythingrecorder.support.StreamRestarter;
import com.pelvilor.manythingrecorder.support.TalkbackRecorder;
import com.pelvilor.manythingrecorder.support.ThumbnailGenerator;
import com.pelvilor.manythingrecorder.support.UploadRecord;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.PreferenceKeys;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;

import net.ixvaza.streaming.camera.CameraStream;
import net.ixvaza.streaming.camera.H264Stream;
import net.ixvaza.streaming.camera.g;
import net.ixvaza.streaming.g.a;
import net.ixvaza.streaming.gl.SurfaceView;

/**
 * The recorder screen: the phone as a camera. Its statics are the recorder state that the session
 * log, the status texts, the socket commands and the viewer screens read and write. The screen
 * shows the preview, runs the SecondTicker, the motion and sound triggers and the uploader, and
 * streams live through streamClient when the server asks for it.
 */
public class ActivityCamera extends BaseActivity implements MotionListener, AudioTrigger.AudioListener,
        TalkbackRecorder.TimeListener, CameraStream.CameraCallback, CameraController.CameraStatusListener {

    // Asked for before the recorder is opened (ActivitySelectFunction)
    public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    // Connection and login state
    public static boolean useCellular = false;
    public static boolean loggedIn = false;

    // Screen and session state
    public static boolean activityVisible = false;
    public static boolean sessionActive = false;
    public static boolean streamPaused = false;
    public static boolean recordOnMotion = false;
    // Set while a motion thumbs burst was asked for by the server
    public static boolean autoStartEnabled = false;
    // Set while the live command window is locked by the server
    public static boolean cameraSwitching = false;
    // 2 normal, 3 stills, 4 audio_stills, 5 video_only
    public static int statusCode = 0;

    // Alert state; alertTimestamp is in seconds
    public static boolean alertInProgress = false;
    public static String alertReason;
    public static long alertTimestamp;
    public static int audioLevel;

    // Session times in milliseconds, sessionStartSeconds in seconds
    public static long sessionStartTime;
    public static long sessionStartSeconds;
    public static long lastSessionStopTime;
    public static long recordingStartTime;
    // The time of the last recording mode switch (reported as "lastModeSw")
    public static long lastMotionTime;
    public static long lastMemoryWarning;
    // Reported as the stream bitrate ("br")
    public static long lastTimestampSeconds;

    // Battery percentage and plugged state (0 unplugged); reserved4 and lastIntervalSeconds hold
    // the level and plugged state last saved with the metadata
    public static int reserved3;
    public static int swapState = 0;
    public static int reserved4;
    public static int lastIntervalSeconds;
    // The power source and battery status last reported, and the time of the last overheating
    // report; the texts must start non-null, the battery receiver compares them
    public static String lastEventTag = "";
    public static String statusText = "";
    public static long lastEventTime;

    // Debug overlay values
    public static String debugPrefix = "";
    public static String ipAddress = "";
    public static int[] encoderResolution = new int[2];

    // Screen parts
    TextView infoText;
    TextView debugView;
    ImageView settingsButton;
    ImageView backButton;
    private RecordIndicator recordIndicator;
    public ScreenDimmer screenDimmer;
    public SurfaceView surfaceView;
    public Surface previewSurface;

    // Flags
    boolean debugEnabled = false;
    boolean lowBattery = false;
    public boolean audioTriggerEnabled = false;
    public boolean applyingFix = false;

    // Memory and movement reports
    public ActivityManager activityManager;
    public ActivityManager.MemoryInfo memoryInfo;
    public MotionMonitor motionMonitor;

    // The camera's H.264 stream and the RTSP client that sends it live
    private CameraStream videoStream;
    public a streamClient;
    public StreamRestarter streamRestarter;
    private boolean streamStarted = false;

    // Where the mp4 that the Amazon encoder fix sends comes from
    String uploadHost;
    String uploadPath;
    long lastUploadTime;
    private long fixUploadStart;
    public long lastFixTime;
    private long lastFreezeReport;

    // This phone's camera settings
    DeviceSettingsSync accountInfo;
    public SharedPreferences preferences;
    SharedPreferences.Editor prefsEditor;

    // Motion and sound triggers, and the alert they raise
    public MotionController motionController;
    public AudioTrigger audioTrigger;
    public int alertTicks;
    public int quietTicks;
    public UploadRecord alertMarker;

    private SecondTicker secondTicker;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Reports power source changes, battery status and overheating; power, status and metadata are
     * reported only when they differ from the last stored values.
     */
    private final android.content.BroadcastReceiver batteryReceiver = new android.content.BroadcastReceiver() {
        final ActivityCamera outer = ActivityCamera.this;

        /**
         * Any plugged value other than 0, including the -1 default for a missing extra, is treated as
         * mains power.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read the plugged state (-1 when missing), the level and the health
            ActivityCamera.swapState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // A missing level reads as 0, which gives status none and, when unplugged, counts as low
            // battery.
            ActivityCamera.reserved3 = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // A missing health reads as -1, so no overheating event is sent.
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            // Record the power source
            if (ActivityCamera.swapState == 0) {
                // Mark the power source as unplugged
                UserSession.instance.powerSource = "unplugged";
                // Check to see if the last event tag matches the current tag
                if (!ActivityCamera.lastEventTag.equals(UserSession.instance.powerSource)) {
                    // Report the disconnect event
                    AppUtils.notifyPowerEvent("unplugged", outer.getRecorder());
                    // Remember the reported power source
                    ActivityCamera.lastEventTag = UserSession.instance.powerSource;
                }
            } else {
                // Mark the power source as mains based
                UserSession.instance.powerSource = "mains";
                // Check to see if the last event tag matches the current tag
                if (!ActivityCamera.lastEventTag.equals(UserSession.instance.powerSource)) {
                    // Report the connected event
                    AppUtils.notifyPowerEvent("mains", outer.getRecorder());
                    // Remember the reported power source
                    ActivityCamera.lastEventTag = UserSession.instance.powerSource;
                }
            }
            // Set battery level
            UserSession.instance.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / 100.00;
            // Check if the battery is low
            if (ActivityCamera.reserved3 <= 25 && ActivityCamera.swapState == 0) {
                // Set the low battery switch to true
                outer.lowBattery = true;
            } else {
                // Unset the low battery switch
                outer.lowBattery = false;
            }
            // Declare a status string
            String status = "none";
            // Determine the status string as a factor of the battery level
            if (ActivityCamera.reserved3 > 0) {
                // The assignments inside these conditions set the fallback status and the level checks
                // alone decide it: 0 gives none, 1 to 5 critical, 6 to 25 low, above 25 ok.
                if ((status = "critical") != "none" && ActivityCamera.reserved3 > 5) {
                    if ((status = "low") != "critical" && ActivityCamera.reserved3 > 25) {
                        status = "ok";
                    }
                }
            }
            // Check to see if the battery is overheating
            if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                // Check to see if the last event was logged 15+ minutes ago
                if (AppUtils.hasElapsed(900000L, ActivityCamera.lastEventTime)) {
                    // Report the overheating event
                    AppUtils.notifyBatteryEvent("battery_overheating", outer.getRecorder());
                    // Update the last logging time for overheating battery events
                    ActivityCamera.lastEventTime = System.currentTimeMillis();
                }
            }
            // Check to see if the status matches the last status message
            if (!ActivityCamera.statusText.equals(status)) {
                // Report the new battery status
                AppUtils.notifyBatteryEvent(status, outer.getRecorder());
                // Update the last status text
                ActivityCamera.statusText = status;
            }
            // Check to see if the level changed, or if the power source changed
            if (ActivityCamera.reserved3 != ActivityCamera.reserved4 || ActivityCamera.lastIntervalSeconds != ActivityCamera.swapState) {
                // Update the last known battery level and power source
                ActivityCamera.reserved4 = ActivityCamera.reserved3;
                // Metadata is saved only on a change, e.g. level 50 to 49 or unplugged to plugged.
                ActivityCamera.lastIntervalSeconds = ActivityCamera.swapState;
                // Update the metadata queue
                outer.getRecorder().saveMetadata();
            }
        }
    };

    /**
     * Refreshes or hides the debug overlay; free memory is shown in MiB, e.g. 536870912 bytes divided
     * by 0x100000 shows 512.
     */
    private final Runnable debugRefresh = new Runnable() {
        final ActivityCamera activity = ActivityCamera.this;

        @Override
        public void run() {
            // If debugging is enabled and a session is active
            if (activity.debugEnabled && ActivityCamera.sessionActive) {
                // Show the text view
                activity.debugView.setVisibility(View.VISIBLE);
                // Load the memory statistics into the supplied memoryInfo instance
                activity.activityManager.getMemoryInfo(activity.memoryInfo);
                // Work out the bandwidth from the last file length and its send time
                MetadataQueue recorder = activity.getRecorder();
                String bandwidth;
                // Both values must be non-zero, so the division never uses a zero divisor and missing
                // data shows as 0.
                if (recorder.fileLength != 0L && recorder.sendElapsedTime != 0L) {
                    float rate = (float) recorder.fileLength / recorder.sendElapsedTime;
                    // The #.00 pattern keeps two decimals and drops a leading zero, e.g. 50000 over
                    // 2000 gives 25.00 and 0.5 gives .50.
                    bandwidth = new DecimalFormat("#.00").format(rate);
                } else {
                    bandwidth = "0";
                }
                // Set the debug view to the recent stats text
                activity.debugView.setText(ActivityCamera.debugPrefix + " ip: " + ActivityCamera.ipAddress + " bitrate:" + ActivityCamera.lastTimestampSeconds + " res:" + ActivityCamera.encoderResolution[0] + "x" + ActivityCamera.encoderResolution[1] + " bw:" + bandwidth + " mF: " + (activity.memoryInfo.availMem / 0x100000L) + " qL:" + SecondTicker.getBufferedCount() + (activity.streamClient.isStreaming() ? (" wq:" + activity.streamClient.queuedFrames()) : ""));
            } else {
                // Hide the debug view
                activity.debugView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The phone is the camera: its screen stays on (ScreenDimmer only turns it down)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        Analytics.logPageView("camera_v");

        // A crash is queued as an event and written as a report that the next start sends
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // The app comes back to this screen (ActivityMainActivity), and pushes show nothing meanwhile
        AccountManager.instance.prefsEditor.putInt("lastScreen", 2);
        AccountManager.instance.prefsEditor.commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ActivityCameraActive", true).commit();
        BroadcastReceiver.setAutoStartEnabled(true);

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        motionMonitor = new MotionMonitor(this);

        // This phone's settings store; remote settings changes come back through onSettingsChanged
        accountInfo = getRecorder().settings;
        accountInfo.listener = this;
        preferences = accountInfo.getPreferences();
        prefsEditor = accountInfo.getEditor();

        debugPrefix = AppUtils.getAppVersionLabel();
        uploadHost = UserSession.instance.logger;
        uploadPath = "/fix.mp4";

        workerThread = new HandlerThread(ActivityCamera.class.getSimpleName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        infoText = (TextView) findViewById(R.id.infoText);
        debugView = (TextView) findViewById(R.id.debugText);
        settingsButton = (ImageView) findViewById(R.id.settingsButton);
        backButton = (ImageView) findViewById(R.id.backButton);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            final ActivityCamera outer = ActivityCamera.this;

            /**
             * The settings touch listener dims the button to alpha 100 and never restores it, so this
             * click restores 255 before opening settings with position -1 and menuScreen 0.
             */
            @Override
            public void onClick(View v) {
                // Log that the settings button was clicked
                Analytics.logButtonClick("camera_settings_b");
                // Update the stream title
                AppUtils.updateStreamTitle("settings_button", outer.getRecorder(), false);
                // Restore the full button alpha that the touch listener lowered
                outer.settingsButton.setImageAlpha(255);
                // Create a new intent to take the user to the settings screen
                outer.startActivity(new Intent(outer, ActivitySettingsNew.class).putExtra("position", -1).putExtra("menuScreen", 0));
                // Play our custom transition animation
                outer.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            final ActivityCamera  outer = ActivityCamera.this;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dim the settings button while it is touched
                outer.settingsButton.setImageAlpha(event.getActionMasked() == MotionEvent.ACTION_CANCEL ? 255 : 100);

                // Returning false leaves the touch unconsumed, so the click listener still fires and
                // restores the alpha.
                return false;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            final ActivityCamera outer = ActivityCamera.this;

            /**
             * Logging and the title update run before onBackPressed, which may finish the activity.
             */
            @Override
            public void onClick(View v) {
                // Log that the back button was clicked
                Analytics.logButtonClick("camera_back_b");
                // Update the stream title
                AppUtils.updateStreamTitle("menu_button", outer.getRecorder(), false);
                // Restore the full button alpha that the touch listener lowered
                outer.backButton.setImageAlpha(255);
                // Close the current activity
                outer.onBackPressed();
            }
        });
        backButton.setOnTouchListener(new View.OnTouchListener() {
            final ActivityCamera outer = ActivityCamera.this;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dim the back button while it is touched
                outer.backButton.setImageAlpha(event.getActionMasked() == MotionEvent.ACTION_CANCEL ? 255 : 100);
                // Returning false leaves the touch unconsumed, so the back button's click listener still
                // fires.
                return false;
            }
        });
        findViewById(R.id.redButton).setOnClickListener(new View.OnClickListener() {
            final ActivityCamera outer = ActivityCamera.this;

            /**
             * Red button handler: logs, updates the stream title, then starts recording with state 0 when no
             * session is active or pauses with state 1 otherwise.
             */
            @Override
            public void onClick(View v) {
                // Log that the red button was clicked
                Analytics.logButtonClick("camera_red_b");
                // Update the stream title
                AppUtils.updateStreamTitle("red_button", outer.getRecorder(), false);
                // Toggle the recording state, call start if not recording or pause if recording
                if (!ActivityCamera.sessionActive) {
                    outer.setRecordingState(0);
                } else if (ActivityCamera.sessionActive) {
                    outer.setRecordingState(1);
                }
            }
        });
        findViewById(R.id.switchCameraButton).setOnClickListener(new View.OnClickListener() {
            final ActivityCamera outer = ActivityCamera.this;

            /**
             * FrontFacingCamera is flipped and saved only while the stream flag is off, yet
             * onPreferencesChanged is always called. LastSetBy records who set it (this phone), and commit
             * writes both keys before applyCameraSettings runs.
             */
            @Override
            public void onClick(View v) {
                // Log that the switch camera button was clicked
                Analytics.logButtonClick("camera_switch_camera_b");
                // Switch only while no camera switch is under way
                if (!g.switchingCamera) {
                    // Check to see if the camera is currently front facing
                    if (AppUtils.getBooleanPreference("FrontFacingCamera", outer.preferences)) {
                        // Switch to the back camera
                        outer.prefsEditor.putBoolean("FrontFacingCamera", false);
                    } else {
                        // Switch to the front camera
                        outer.prefsEditor.putBoolean("FrontFacingCamera", true);
                    }
                    // Set the last set preference
                    outer.prefsEditor.putString("LastSetBy", outer.accountInfo.getCurrentUser());
                    // Save the changes via a commit
                    outer.prefsEditor.commit();
                    // Apply the settings
                    outer.applyCameraSettings();
                    // Update the stream title
                    AppUtils.updateStreamTitle("switch_camera_button", outer.getRecorder(), false);
                }
                // Pass on the changed preference keys
                outer.onPreferencesChanged(new String[]{"FrontFacingCamera", "LastSetBy"});
            }
        });
        findViewById(R.id.debugButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides the stream figures over the preview
                Analytics.logButtonClick("camera_debug_b");
                debugEnabled = !debugEnabled;
                refreshStatus();
            }
        });

        // The preview, the H.264 stream drawn on it and the client that sends it live
        surfaceView = new SurfaceView(this);
        ((FrameLayout) findViewById(R.id.cameraPreview)).addView(surfaceView);
        surfaceView.f = new SurfaceView.FreezeListener() {
            @Override
            public void c(String reason) {
                // Reported once a minute at most while the preview stays frozen; the preview restarts
                if (AppUtils.hasElapsed(60000L, lastFreezeReport)) {
                    lastFreezeReport = System.currentTimeMillis();
                    getRecorder().addEvent(MetadataQueue.EventFactory.androidDebugEvent(reason), false);
                    g.restartFrozenPreview();
                }
            }
        };
        videoStream = new H264Stream(AppUtils.getBooleanPreference("FrontFacingCamera", preferences) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        videoStream.setActivity(this);
        videoStream.setPreferences(preferences);
        videoStream.callback = this;
        videoStream.setSurfaceView(surfaceView);
        streamClient = new a(videoStream);
        streamRestarter = new StreamRestarter();
        alertMarker = new UploadRecord();

        // Triggers and indicators, run on the worker thread
        motionController = new MotionController(preferences, this, workerHandler);
        audioTrigger = new AudioTrigger(preferences, this, workerHandler);
        screenDimmer = new ScreenDimmer((LinearLayout) findViewById(R.id.dimOverlay), this, surfaceView);
        recordIndicator = new RecordIndicator(this, (TextView) findViewById(R.id.recordTime), (ImageView) findViewById(R.id.recordIcon), workerHandler);
        TalkbackRecorder.setTimeListener(this);

        // The uploader, the server's event stream and the battery reports
        startRecorderThread();
        connectWith("events", accountInfo);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        secondTicker = new SecondTicker(this);
        applyCameraSettings();
        secondTicker.start();

        // A session that was recording when the app stopped goes on recording
        if (AppUtils.getBooleanPreference("sessionInProgress", preferences)) {
            setRecordingState(0);
        }
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // The phone's own movement, from the accelerometer
        if (!motionMonitor.running && motionMonitor.sensorManager != null) {
            Sensor sensor = motionMonitor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                motionMonitor.sensorManager.registerListener(motionMonitor.listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                motionMonitor.running = true;
            }
        }
        // Coming back restores the brightness and restarts the dimming timer
        screenDimmer.dim();
        refreshStatus();
    }

    @Override
    protected void onPause() {
        // The movement seen so far goes with the resume event (BaseActivity.onResume)
        AccountManager.instance.prefsEditor.putFloat("ImmediateMovement", (float) motionMonitor.getMaxDelta());
        AccountManager.instance.prefsEditor.putFloat("PastMovement", (float) motionMonitor.getAverage());
        AccountManager.instance.prefsEditor.commit();
        motionMonitor.stop();
        activityVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        secondTicker.running = false;
        if (sessionActive) {
            // The session goes on when the screen comes back (sessionInProgress stays set)
            sessionActive = false;
            alertInProgress = false;
            recordIndicator.stop();
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.toString();
        }
        streamClient.stopStream();
        CameraStream.recordingEnabled = false;
        videoStream.stop();
        videoStream.releaseCamera();
        motionController.post(new StopDetectorTask(motionController));
        stopRecorderThread();
        TalkbackRecorder.setTimeListener(null);
        accountInfo.listener = null;
        workerThread.quitSafely();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("ActivityCameraActive", false).commit();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }

    /**
     * While recording, leaving asks first: the answer 1 closes the application. Otherwise this goes
     * back to the menu.
     */
    @Override
    public void onBackPressed() {
        if (sessionActive) {
            showDialogWithListener(AppUtils.getStringOrEmpty(this, R.string.close), AppUtils.getStringOrEmpty(this, R.string.are_you_sure), 22, new MessageDialog.DismissCallback() {
                final ActivityCamera outer = ActivityCamera.this;

                @Override
                public void onResult(int which) {
                    // Only a result of 1 disables auto start, pauses recording with state 1 and logs the
                    // close; any other result changes nothing.
                    if(which == 1) {
                        // Turn off auto start
                        BroadcastReceiver.setAutoStartEnabled(false);
                        // Pause the camera session
                        outer.setRecordingState(1);
                        // Record why the application closed
                        g.writeCrashReport("Application closed by user interaction.");
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any touch restores the brightness and restarts the dimming timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (screenDimmer != null) {
            screenDimmer.dim();
        }
    }

    //region recording

    /**
     * 0 starts a recording session, 1 pauses it.
     */
    public final void setRecordingState(int state) {
        long now = System.currentTimeMillis();
        if (state == 0 && !sessionActive) {
            sessionStartTime = now;
            recordingStartTime = now;
            sessionStartSeconds = now / 1000;
            sessionActive = true;
            prefsEditor.putBoolean("sessionInProgress", true).commit();
            getRecorder().addEvent(getRecorder().eventFactory.sessionStartEvent(), true);
            motionController.post(new StartDetectorTask(motionController));
            streamRestarter.new SessionTask().execute(new Object[0]);
            startVideo();
            recordIndicator.start();
        } else if (state == 1 && sessionActive) {
            if (alertInProgress) {
                endAlert(now / 1000);
            }
            sessionActive = false;
            lastSessionStopTime = now;
            prefsEditor.putBoolean("sessionInProgress", false).commit();
            getRecorder().addEvent(MetadataQueue.EventFactory.sessionStopEvent(motionMonitor.getMaxDelta(), motionMonitor.getAverage()), true);
            motionController.post(new StopDetectorTask(motionController));
            stopVideo();
            streamClient.stopStream();
            recordIndicator.stop();
        }
        refreshStatus();
    }

    /**
     * Video modes (2 and 5) record mp4 chunks while not paused; the stills modes only take stills.
     */
    private void startVideo() {
        if (sessionActive && !streamPaused && (statusCode == 2 || statusCode == 5)) {
            CameraStream.recordingEnabled = true;
            try {
                videoStream.configure();
                videoStream.start();
                // The Surface encoder takes camera frames only in live mode
                CameraStream.setLiveMode(true);
            } catch (Exception e) {
                getRecorder().addEvent(MetadataQueue.EventFactory.androidDebugEvent("Unable to start recording: " + e.toString()), false);
            }
        }
    }

    private void stopVideo() {
        CameraStream.recordingEnabled = false;
        // The live stream keeps the encoder while it runs
        if (!streamClient.isStreaming()) {
            CameraStream.setLiveMode(false);
            videoStream.stop();
        }
    }

    /**
     * SecondTicker's recording mode (paused, motion fallback or continuous) has changed.
     */
    public final void applyRecordingMode() {
        lastMotionTime = System.currentTimeMillis();
        recordOnMotion = SecondTicker.motionRecording || UserSession.instance.forceRom || AppUtils.getBooleanPreference("RecordOnMotionEnabled", preferences);
        if (streamPaused) {
            stopVideo();
        } else {
            startVideo();
        }
        refreshStatus();
    }

    /**
     * Reads this phone's camera settings into the recorder: modes, triggers, dimming and the
     * camera's encoding, facing and focus.
     */
    public final void applyCameraSettings() {
        debugEnabled = AppUtils.getBooleanPreference("DisplayStreamInfo", preferences);
        audioTriggerEnabled = AppUtils.getBooleanPreference("enableSoundDetection", preferences);
        if (AppUtils.getBooleanPreference("StillsOnly", preferences)) {
            statusCode = audioTriggerEnabled ? 4 : 3;
        } else {
            statusCode = AppUtils.getBooleanPreference("MuteAudio", preferences) ? 5 : 2;
        }
        recordOnMotion = SecondTicker.motionRecording || UserSession.instance.forceRom || AppUtils.getBooleanPreference("RecordOnMotionEnabled", preferences);
        screenDimmer.dimTime = AppUtils.getIntPreference("ScreenDimmer", preferences) * 60000L;

        motionController.post(new SetAutoSensitivityTask(motionController, AppUtils.getBooleanPreference("AutoSensitivityAdjust", preferences)));
        motionController.setSensitivity(AppUtils.getIntPreferenceOr("MotionSensitivity", preferences, PreferenceKeys.DEFAULT_MOTION_SENSITIVITY));
        motionController.setMotionMask(MotionGridStore.loadMotionGrid(preferences));
        audioTrigger.updateSensitivity();
        if (secondTicker != null) {
            secondTicker.mode = AppUtils.getIntPreferenceOr("NoNetworkBehaviour", preferences, PreferenceKeys.DEFAULT_NO_NETWORK_BEHAVIOUR);
            secondTicker.loadLiveCommandTimes(preferences);
        }

        String resolution = AppUtils.getStringPreference("AndroidEncoderResolution", preferences, PreferenceKeys.DEFAULT_ENCODER_RESOLUTION);
        encoderResolution = CameraStream.getResolutionForLevel(resolution);
        String quality = useCellular ? AppUtils.getStringPreference("VideoQualityCellular", preferences, PreferenceKeys.DEFAULT_BITRATE_CELLULAR)
                : AppUtils.getStringPreference("VideoQualityWiFi", preferences, PreferenceKeys.DEFAULT_BITRATE_WIFI);
        videoStream.setEncodingLevel(quality, resolution);
        videoStream.setFocusMode(AppUtils.getStringPreference("CameraFocusMode", preferences, PreferenceKeys.DEFAULT_CAMERA_FOCUS));
        if (AppUtils.getBooleanPreference("FrontFacingCamera", preferences) != isFrontCamera() && !g.switchingCamera) {
            videoStream.switchCamera();
            // The detector reads the facing (its mask is mirrored for the front camera) when built
            if (sessionActive) {
                motionController.post(new RestartDetectorTask(motionController));
            }
        }
        refreshStatus();
    }

    private boolean isFrontCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(videoStream.getCameraId(), info);
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the changed settings keys to the server.
     */
    public final void onPreferencesChanged(String[] keys) {
        accountInfo.sendSettings(keys);
    }

    /**
     * Settings from the server have been stored.
     */
    @Override
    public void onSettingsChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyCameraSettings();
            }
        });
    }

    //endregion

    //region SecondTicker

    /**
     * Once a second: the preview frame goes to the stills and the motion detector, memory warnings
     * and live stream starts and stops are noted, and an idle screen is dimmed.
     */
    public final void onTick() {
        Bitmap frame = videoStream.getPreviewFrame();
        if (frame != null) {
            ThumbnailGenerator.setStillBitmap(frame);
            if (sessionActive) {
                Bitmap scaled = ThumbnailGenerator.getScaledBitmap();
                if (scaled != null) {
                    motionController.post(new ProcessFrameTask(motionController, scaled));
                }
            }
        }

        activityManager.getMemoryInfo(memoryInfo);
        if (memoryInfo.lowMemory) {
            lastMemoryWarning = System.currentTimeMillis();
        }

        boolean streaming = streamClient.isStreaming();
        if (streaming != streamStarted) {
            streamStarted = streaming;
            if (streaming) {
                getRecorder().addEvent(MetadataQueue.EventFactory.streamStartEvent(preferences.getString("LastSetBy", "Unknown")), true);
            } else {
                getRecorder().addEvent(MetadataQueue.EventFactory.streamStopEvent(), true);
                // Stopping the live stream stops the encoder; a recording session takes it up again
                startVideo();
            }
        }

        screenDimmer.dimIfIdle();
    }

    /**
     * Gets the preview running early, on the UI thread (it starts once the surface exists).
     */
    public final void startCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CameraStream.isPreviewing()) {
                    videoStream.startPreview(0);
                }
            }
        });
    }

    /**
     * The live stream has been dead for half an hour: it is reported and dropped, and the ticker
     * starts it again while live is wanted.
     */
    public final void reconnectStream() {
        getRecorder().addEvent(MetadataQueue.EventFactory.streamNotLiveEvent(), false);
        streamClient.stopStream();
    }

    /**
     * After the camera started on the preview surface, and after each live stream start attempt.
     */
    @Override
    public final void onStreamStarted() {
        previewSurface = surfaceView.getHolder().getSurface();
        refreshStatus();
    }

    /**
     * During an alert the restarted stream is split with the alert's id (seconds) and the time now
     * (ms).
     */
    public final void restartAlertStream(long alertTs, long nowMs) {
        StreamRestarter.resetLastCheck();
        streamRestarter.new SplitStreamTask(alertTs, nowMs).execute(new Object[0]);
    }

    /**
     * Shows the recording state, and the debug figures when enabled; callable from any thread.
     */
    public final void refreshStatus() {
        String text;
        if (!sessionActive) {
            text = AppUtils.getStringOrEmpty(this, R.string.camera_standby_start_recording);
        } else if (streamPaused) {
            text = AppUtils.getStringOrEmpty(this, R.string.recording_paused);
        } else if (statusCode == 3 || statusCode == 4) {
            text = AppUtils.getStringOrEmpty(this, R.string.recording_stills);
        } else {
            text = AppUtils.getStringOrEmpty(this, R.string.recording_video);
        }
        if (streamClient != null && streamClient.isStreaming()) {
            text = text + " - " + AppUtils.getStringOrEmpty(this, R.string.live_session);
        }
        if (debugEnabled) {
            ipAddress = findIpAddress();
        }
        showInfo(text);
        runOnUiThread(debugRefresh);
    }

    private void showInfo(final String str) {
        runOnUiThread(new Runnable() {
            final String text = str;
            final ActivityCamera  outer = ActivityCamera.this;

            @Override
            public void run() {
                outer.infoText.setText(text);
            }
        });
    }

    private static String findIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        return "";
    }

    /**
     * Elapsed time as hours, minutes and seconds, e.g. 65000 ms gives 00:01:05.
     */
    public static String formatElapsedTime(long ms) {
        long seconds = ms / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    //endregion

    //region alerts

    /**
     * An alert (motion, audio or talkback) starts; the triggers send its start event.
     */
    private void startAlert(String reason, long startSeconds) {
        if (!alertInProgress && sessionActive) {
            alertReason = reason;
            alertTimestamp = startSeconds;
            alertTicks = 0;
            quietTicks = 0;
            alertInProgress = true;
            refreshStatus();
        }
    }

    /**
     * Ends the alert at endSeconds: the motion detector finishes its report first, then the stop
     * event is sent.
     */
    public final void endAlert(final long endSeconds) {
        final long startSeconds = alertTimestamp;
        // The ticker asks again on every quiet tick until the alert has ended
        quietTicks = 0;
        motionController.post(new CheckAlertTimeoutTask(motionController));
        motionController.post(new Runnable() {
            @Override
            public void run() {
                if (alertInProgress && alertTimestamp == startSeconds) {
                    int score = motionController.detector != null ? motionController.detector.analyzer.getLevel() : 0;
                    alertInProgress = false;
                    alertTicks = 0;
                    alertMarker.uploaded = false;
                    alertMarker.endTime = endSeconds;
                    getRecorder().addEvent(getRecorder().eventFactory.stopAlertEvent(startSeconds, endSeconds, score), true);
                    refreshStatus();
                }
            }
        });
    }

    @Override
    public void onMotionStart(long startTime) {
        startAlert("motion", startTime);
    }

    /**
     * Motion was seen in a frame: with UnDimOnMovement the screen brightens.
     */
    @Override
    public void onMotionEnd() {
        if (AppUtils.getBooleanPreference("UnDimOnMovement", preferences)) {
            screenDimmer.dim();
        }
    }

    @Override
    public void onSound(long timeSeconds, int level) {
        audioLevel = level;
        startAlert("audio", timeSeconds);
    }

    @Override
    public void onTimestamp(long secondsSinceEpoch) {
        startAlert("talkback", secondsSinceEpoch);
    }

    //endregion

    //region camera callbacks

    /**
     * Motion detection holds while the camera focuses, since focusing changes the whole picture.
     */
    @Override
    public void onAutoFocusChanged(boolean startFocus) {
        motionController.post(new SetActiveTask(motionController, startFocus));
    }

    @Override
    public void onSurfaceDestroyed() {
        previewSurface = null;
    }

    /**
     * The HD still (onUpdate) is queued as a still.
     */
    @Override
    public void onPictureTaken2(byte[] data) {
        Bitmap picture = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (picture != null) {
            ThumbnailGenerator.setStillBitmap(picture);
            getRecorder().saveImage(0, System.currentTimeMillis(), null, false);
        }
    }

    /**
     * The camera failed and was released: reported, and the preview is started again in 5 s.
     */
    @Override
    public void onError2() {
        previewSurface = null;
        getRecorder().addEvent(MetadataQueue.EventFactory.androidDebugEvent("ActivityCamera: camera error"), false);
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCamera();
            }
        }, 5000L);
    }

    //endregion

    //region socket commands (SocketManager)

    /**
     * After every server event: a live command window may have been stored.
     */
    @Override
    public void onLoaded() {
        secondTicker.loadLiveCommandTimes(preferences);
        refreshStatus();
    }

    /**
     * The server has taken the HD still.
     */
    @Override
    public void onAfterInit() {
        refreshStatus();
    }

    /**
     * The server asks for an HD still: a picture at the largest size.
     */
    @Override
    public void onUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CameraStream.isPreviewing()) {
                    videoStream.takePicture();
                }
            }
        });
    }

    //endregion

    //region Amazon encoder fix

    /**
     * Fetches the mp4 that the fix sends through the stream client, on its own thread.
     */
    public final void startMp4Capture(final File file) {
        new Thread() {
            final ActivityCamera  activity = ActivityCamera.this;

            @Override
            public void run() {
                // Stays true unless the file is handed to the upload queue; then showEncodingException
                // runs at once instead of from the upload callback.
                boolean retry = true;
                // Make the request with the activity's address and the file path; a failed download
                // leaves no file or an empty one.
                final File body = PelvilorHttpClient.downloadFile(activity.uploadHost + activity.uploadPath, file.getPath());

                if (body != null && body.length() > 0) {
                    // A failed download, a null queue or an alert in progress all skip queuing.
                    if (activity.streamClient != null && !ActivityCamera.alertInProgress) { // This avoids an NPE when the upload queue is null
                        activity.streamClient.sendMp4(file.getPath(), new a.SendListener() {
                            @Override
                            public void onSendStarted() {
                                // When the upload starts, notify the activity
                                activity.onUploadStarted();
                            }

                            @Override
                            public void onSendFinished() {
                                // When the upload completes, notify the activity
                                activity.onUploadFinished();
                                // Update the last upload time
                                activity.lastUploadTime = System.currentTimeMillis();
                                // Finish, stamp lastUploadTime, then showEncodingException.
                                activity.showEncodingException();
                            }
                        });
                        // Set our retry flag to false if the queue captures the crash
                        retry = false;
                    }
                }
                // Otherwise hand over to the activity directly
                if (retry) {
                    activity.showEncodingException();
                }
            }
        }.start();
    }

    final void onUploadStarted() {
        fixUploadStart = System.currentTimeMillis();
    }

    final void onUploadFinished() {
        getRecorder().addEvent(MetadataQueue.EventFactory.androidDebugEvent("Encoder fix sent in " + (System.currentTimeMillis() - fixUploadStart) + " ms"), false);
    }

    /**
     * The fix attempt is over, sent or not: the next one may run after the fix interval.
     */
    final void showEncodingException() {
        lastFixTime = System.currentTimeMillis();
        applyingFix = false;
    }

    //endregion
}
