package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvilor.autostart.BroadcastReceiver;
import com.pelvilor.autostart.CrashHandler;
import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.motion.MotionController;
import com.pelvilor.manythingrecorder.motion.MotionListener;
import com.pelvilor.manythingrecorder.motion.ProcessFrameTask;
import com.pelvilor.manythingrecorder.motion.StartDetectorTask;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.TalkbackRecorder;
import com.pelvilor.manythingrecorder.support.UploadScheduler;
import com.pelvilor.manythingrecorder.support.ThumbnailGenerator;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;
import com.pelvilor.utils.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.ixvaza.streaming.camera.CameraStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** The recorder screen, its triggers, uploads, server commands and start on boot. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private ActivityController<ActivityCamera> camera;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Screens.freshStart();
        ActivityPelvilorActivity.setInitialized();
        ActivityCamera.alertInProgress = false;
        ActivityCamera.sessionActive = false;
        // uploads that an earlier test left running (their end runs on that test's main looper)
        MetadataQueue.metadataUploadRunning = false;
        MetadataQueue.stillUploadRunning = false;
        MetadataQueue.thumbUploadRunning = false;
        MetadataQueue.mp4UploadRunning = false;
    }

    @After
    public void tearDown() {
        if (camera != null) camera.pause().stop().destroy();
        // the app's event connection is process-wide (BaseActivity): each test starts without one
        try {
            java.lang.reflect.Field f = com.pelvilor.manythingviewer.Activities.BaseActivity.class.getDeclaredField("eventsConnection");
            f.setAccessible(true);
            if (f.get(null) != null) ((com.pelvilor.manythingrecorder.support.SocketManager) f.get(null)).stop();
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityCamera.sessionActive = false;
        ActivityCamera.alertInProgress = false;
        // the recorder's CrashHandler ends the process (System.exit): never leave it installed
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** A user logs in, opens the main menu and presses the red button with the camera permissions granted. */
    static void onWifi() {
        // the host's network: Wi-Fi (Robolectric's default is a mobile network, where uploads wait)
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    private ActivityCamera openRecorder() throws Exception {
        onWifi();
        ActivityLogIn login = Robolectric.buildActivity(ActivityLogIn.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("alice@viewer.example");
        ((EditText) login.findViewById(R.id.password)).setText("alice-password");
        login.loginClick(null);
        Intent next = Screens.awaitStarted(20000);
        assertEquals(ActivitySelectFunction.class.getName(), next.getComponent().getClassName());
        ActivitySelectFunction menu = Robolectric.buildActivity(ActivitySelectFunction.class, next).setup().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityCamera.CAMERA_PERMISSIONS);
        menu.findViewById(R.id.redButton).performClick();
        Intent recorder = Screens.awaitStarted(2000);
        assertEquals(ActivityCamera.class.getName(), recorder.getComponent().getClassName());
        camera = Robolectric.buildActivity(ActivityCamera.class, recorder).setup();
        return camera.get();
    }

    private static String phone() {
        return AppUtils.getPhoneUid();
    }

    @Test
    public void redButtonOpensTheRecorderThatStartsItsJobs() throws Exception {
        ActivityCamera cam = openRecorder();
        assertEquals(2, AccountManager.instance.prefs.getInt("lastScreen", 0));
        assertTrue(BroadcastReceiver.isAutoStartEnabled());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(cam.getRecorder().collector.running);
        assertNotNull(cam.motionController.detector);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(cam.surfaceView).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        waitFor("the preview", 5000, CameraStream::isPreviewing);
        // the event stream to this phone's logger is open
        waitFor("the event stream", 30000, () -> Backend.get().listeners("events", phone()) >= 1);
        // the battery receiver reports the power source
        cam.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_LEVEL, 20));
        ShadowLooper.idleMainLooper();
        assertEquals("unplugged", UserSession.instance.powerSource);
        // the buttons: red starts and stops recording, debug shows the stream figures while recording,
        // settings opens the settings screen
        cam.findViewById(R.id.redButton).performClick();
        assertTrue(ActivityCamera.sessionActive);
        cam.findViewById(R.id.debugButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cam.findViewById(R.id.debugText).getVisibility());
        cam.findViewById(R.id.redButton).performClick();
        assertFalse(ActivityCamera.sessionActive);
        cam.findViewById(R.id.settingsButton).performClick();
        assertEquals(ActivitySettingsNew.class.getName(), Screens.awaitStarted(2000).getComponent().getClassName());
        camera.pause().stop().destroy();
        camera = null;
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void startWithLastScreen2OpensTheRecorder() throws Exception {
        AccountManager.instance.prefsEditor.putString("isLoggedIn", "true").putString("user", "alice@viewer.example")
                .putString("password", "alice-password").putInt("lastScreen", 2).commit();
        Robolectric.buildActivity(ActivityMainActivity.class).setup();
        Intent next = Screens.awaitStarted(10000);
        assertNotNull(next);
        assertEquals(ActivityCamera.class.getName(), next.getComponent().getClassName());
    }

    /** Frames in a grey still scene, one with a bright block in cell (row, column). */
    private static Bitmap frame(int row, int column) {
        int w = ThumbnailGenerator.getThumbWidth(), h = ThumbnailGenerator.getThumbHeight();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 60, 60));
        if (row >= 0) {
            for (int y = row * h / 6; y < (row + 1) * h / 6; y++) for (int x = column * w / 10; x < (column + 1) * w / 10; x++) b.setPixel(x, y, Color.WHITE);
        }
        return b;
    }

    @Test
    public void motionInAnUnmaskedCellStartsAnAlertAndAMaskedOrStillOneDoesNot() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("motion-test", Context.MODE_PRIVATE);
        // sensitivity 5 (threshold 17); cell 14 = row 1, column 3 masked
        prefs.edit().putString("MotionSensitivity", "5").putString("motionGridBack", "[14]").commit();
        List<Long> alerts = new ArrayList<>();
        MotionController controller = new MotionController(prefs, new MotionListener() {
            @Override public void onMotionStart(long startTime) { alerts.add(startTime); }
            @Override public void onMotionEnd() { }
        }, new Handler(Looper.getMainLooper()));
        new StartDetectorTask(controller).run();
        for (int i = 0; i < 12; i++) new ProcessFrameTask(controller, frame(-1, -1)).run();
        assertTrue("a still scene made an alert", alerts.isEmpty());
        new ProcessFrameTask(controller, frame(1, 3)).run();
        assertTrue("movement in the masked cell made an alert", alerts.isEmpty());
        new ProcessFrameTask(controller, frame(-1, -1)).run();
        new ProcessFrameTask(controller, frame(4, 7)).run();
        assertEquals(1, alerts.size());
    }

    @Test
    public void alertAndCapturedStillReachTheBackend() throws Exception {
        ActivityCamera cam = openRecorder();
        State.Camera me = Backend.get().camera(phone());
        waitFor("the event stream", 30000, () -> Backend.get().listeners("events", phone()) >= 1);
        // the server asks for a still: the camera's frame goes to /still
        ThumbnailGenerator.setStillBitmap(frame(2, 2));
        int stills = me.stills.size();
        assertEquals(1, Backend.get().cameraTask(phone(), "capturestill"));
        waitFor("the still upload", 15000, () -> me.stills.size() > stills);
        assertTrue(me.images.containsKey(me.stills.get(me.stills.size() - 1)));
        // recording: frames with movement make an alert; quiet ends it and its events go to /add
        cam.findViewById(R.id.redButton).performClick();
        assertTrue(ActivityCamera.sessionActive);
        for (int i = 0; i < 12; i++) cam.motionController.post(new ProcessFrameTask(cam.motionController, frame(-1, -1)));
        cam.motionController.post(new ProcessFrameTask(cam.motionController, frame(3, 5)));
        waitFor("the alert", 5000, () -> ActivityCamera.alertInProgress);
        cam.endAlert(System.currentTimeMillis() / 1000);
        waitFor("the alert at the backend", 15000, () -> {
            synchronized (Backend.get()) {
                for (State.Alert a : me.alerts) if (a.id == ActivityCamera.alertTimestamp && a.endt > a.startt - 1 && "motion".equals(a.type)) return true;
            }
            return false;
        });
        assertFalse(ActivityCamera.alertInProgress);
    }

    @Test
    public void bootBroadcastWithAutoStartOpensTheApp() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver();
        BroadcastReceiver.setAutoStartEnabled(false);
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        BroadcastReceiver.setAutoStartEnabled(true);
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSoundAboveTheThresholdStartsAnAlert() throws Exception {
        ActivityCamera cam = openRecorder();
        cam.findViewById(R.id.redButton).performClick();
        // sensitivity 5: levels from 70 trigger
        cam.preferences.edit().putString("AudioSensitivity", "5").commit();
        cam.audioTrigger.updateSensitivity();
        cam.audioTrigger.feedLevel(60);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse("a level below the threshold made an alert", ActivityCamera.alertInProgress);
        cam.audioTrigger.feedLevel(90);
        waitFor("the sound alert", 3000, () -> ActivityCamera.alertInProgress);
        assertEquals("audio", ActivityCamera.alertReason);
    }

    /** The movement in the session stop event that reached the backend, or null before it has. */
    private static Double stopMovement(State.Camera me) {
        synchronized (Backend.get()) {
            for (com.google.gson.JsonObject m : me.metadata) {
                if (!m.has("event_data")) continue;
                for (com.google.gson.JsonElement e : m.getAsJsonArray("event_data")) {
                    com.google.gson.JsonObject value = e.getAsJsonObject().getAsJsonObject("value");
                    if (value != null && "stop".equals(value.has("e") ? value.get("e").getAsString() : null) && value.has("movement")) return value.get("movement").getAsDouble();
                }
            }
        }
        return null;
    }

    @Test
    public void movementOfAPhoneLyingFaceDownIsReportedWhenRecordingStops() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        ActivityCamera cam = openRecorder();
        State.Camera me = Backend.get().camera(phone());
        cam.findViewById(R.id.redButton).performClick();
        assertTrue(ActivityCamera.sessionActive);
        // face down: every axis is below 0, and the phone is nudged along x
        for (float x : new float[] {-0.2f, -0.6f, -0.2f}) {
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, -0.1f, -9.8f}).build());
        }
        cam.findViewById(R.id.redButton).performClick();
        waitFor("the session stop at the backend", 30000, () -> stopMovement(me) != null);
        assertTrue("movement reported: " + stopMovement(me), stopMovement(me) > 0);
    }

    private static boolean posted(State.Camera me, String text) {
        synchronized (Backend.get()) {
            for (com.google.gson.JsonObject m : me.metadata) if (m.toString().contains(text)) return true;
        }
        return false;
    }

    @Test
    public void metadataTheServerRefusesStaysQueuedForTheNextTry() throws Exception {
        ActivityCamera cam = openRecorder();
        State.Camera me = Backend.get().camera(phone());
        MetadataQueue queue = cam.getRecorder();
        String logger = UserSession.instance.logger;
        // the logger answers an error (no such path)
        UserSession.instance.logger = logger + "/nowhere";
        queue.addEvent(MetadataQueue.EventFactory.crashEvent("retry-marker"), true);
        waitFor("a refused try", 5000, () -> !MetadataQueue.metadataUploadRunning);
        Thread.sleep(1000);
        assertFalse(posted(me, "retry-marker"));
        assertTrue(queue.getQueue(queue.KIND_METADATA).size() > 0);
        UserSession.instance.logger = logger;
        waitFor("the retried entry", 15000, () -> posted(me, "retry-marker"));
    }

    @Test
    public void aCrashReportIsReadBackAtTheNextStart() throws Exception {
        // what CrashHandler's g.writeCrashReport leaves behind: forceQuitReport/<ms>.txt
        java.io.File dir = new java.io.File(CameraStream.CRASH_REPORT_DIR);
        dir.mkdirs();
        java.io.File report = new java.io.File(dir, System.currentTimeMillis() + ".txt");
        java.nio.file.Files.write(report.toPath(), "java.lang.IllegalStateException: crash-marker".getBytes());
        ActivityCamera cam = openRecorder();
        State.Camera me = Backend.get().camera(phone());
        waitFor("the report read", 10000, () -> !report.exists());
        cam.getRecorder().saveMetadata();
        waitFor("the crash event at the backend", 15000, () -> posted(me, "crash-marker"));
    }

    @Test
    public void liveWindowLockAndMotionThumbsCommandsFromTheServer() throws Exception {
        ActivityCamera cam = openRecorder();
        State.Camera me = Backend.get().camera(phone());
        ActivityCamera.cameraSwitching = false;
        ActivityCamera.autoStartEnabled = false;
        waitFor("the event stream", 30000, () -> Backend.get().listeners("events", phone()) >= 1);
        long now = System.currentTimeMillis();
        Backend.get().cameraTask(phone(), "livecommand");
        waitFor("the live window", 5000, () -> cam.preferences.getLong("liveCommandEnd", 0) >= now + 65000);
        long end = cam.preferences.getLong("liveCommandEnd", 0);
        // locked: a shorter window does not cut the open one
        Backend.get().cameraTask(phone(), "locklivecommand");
        waitFor("the lock", 5000, () -> ActivityCamera.cameraSwitching);
        Backend.get().cameraTask(phone(), "livecommand_10");
        Backend.get().cameraTask(phone(), "unlocklivecommand");
        waitFor("the unlock", 5000, () -> !ActivityCamera.cameraSwitching);
        assertEquals(end, cam.preferences.getLong("liveCommandEnd", 0));
        // the motion-thumbs burst: auto start on and a thumbnail to /thumb
        ThumbnailGenerator.setThumbBitmap(frame(2, 2));
        int thumbs = me.thumbs.size();
        Backend.get().cameraTask(phone(), "motionthumbscommand");
        waitFor("the thumbnail", 15000, () -> me.thumbs.size() > thumbs);
        assertTrue(ActivityCamera.autoStartEnabled);
        ActivityCamera.autoStartEnabled = false;
    }

    // ---- talkback (viewer's live screen -> backend -> recorder) and the settings sync ----

    /** The recorder that the live screen's hold-to-talk button records with. */
    private static TalkbackRecorder talkRecorder(View mic) throws Exception {
        View.OnTouchListener listener = Shadows.shadowOf(mic).getOnTouchListener();
        for (java.lang.reflect.Field f : listener.getClass().getDeclaredFields()) {
            if (f.getType() == TalkbackRecorder.class) {
                f.setAccessible(true);
                return (TalkbackRecorder) f.get(listener);
            }
        }
        throw new AssertionError("the mic button has no recorder");
    }

    /** Where the recorder saves the fetched talkback audio (TalkbackRecorder.getOutputPath). */
    private static File talkbackFile() throws Exception {
        return new File(MetadataQueue.getStorageDir("/talkback"), "record.mp4");
    }

    /** The players the recorder creates; the host decodes whatever it is given as 0.5 s of audio. */
    private static List<MediaPlayer> players() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        return players;
    }

    @Test
    public void talkFromTheLiveScreenIsPlayedByTheRecorder() throws Exception {
        onWifi();
        EventsTest.logIn("alice@viewer.example", "alice-password");
        State.Camera me = Backend.get().camera(UserSession.instance.userId);
        // the viewer: this phone's camera from the camera list, the talk tab, hold the mic button
        EventsTest viewer = new EventsTest();
        ActivityCoverFlowStream live = EventsTest.openCamera(viewer, "alice@viewer.example", "alice-password", me.phonename);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live.findViewById(R.id.talkButton).performClick();
        View mic = live.findViewById(R.id.micButton);
        TalkbackRecorder recorder = talkRecorder(mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("the recording", 5000, () -> recorder.recording);
        // what the host's microphone and encoder write
        byte[] voice = "talkback-voice-marker".getBytes(StandardCharsets.UTF_8);
        recorder.outputFile.getParentFile().mkdirs();
        Files.write(recorder.outputFile.toPath(), voice);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("the upload", 15000, () -> {
            synchronized (Backend.get()) {
                return me.talkback != null;
            }
        });
        assertArrayEquals(voice, me.talkback);
        viewer.tearDown();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // the recorder, recording: the server's talkback command fetches the audio and plays it
        List<MediaPlayer> players = players();
        ActivityCamera cam = openRecorder();
        cam.findViewById(R.id.redButton).performClick();
        File audio = talkbackFile();
        audio.delete();
        waitFor("the event stream", 30000, () -> Backend.get().listeners("events", me.uidd) >= 1);
        assertEquals(1, Backend.get().cameraTask(me.uidd, "talkback"));
        waitFor("the playback", 15000, () -> !players.isEmpty() && Shadows.shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertArrayEquals(voice, Files.readAllBytes(audio.toPath()));
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(audio.getPath()), Shadows.shadowOf(players.get(0)).getDataSource());
        assertEquals("talkback", ActivityCamera.alertReason);
        // played to the end, the player is released
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());
    }

    /** With no talkback audio on the server (it answers 404), the fetch gives the recorder nothing to play. */
    @Test
    public void talkbackFetchWithoutAudioGivesNothingToPlay() throws Exception {
        onWifi();
        EventsTest.logIn("alice@viewer.example", "alice-password");
        assertNull(TalkbackRecorder.downloadAudio(UserSession.instance.logger, UserSession.instance.userId));
    }

    @Test
    public void inFrontTheCamerasSettingsAreFetchedEvery30sAndAtOnceOnReturn() throws Exception {
        onWifi();
        EventsTest.logIn("alice@viewer.example", "alice-password");
        EventsTest viewer = new EventsTest();
        try {
            viewer.open(ActivitySelectFunction.class, null).findViewById(R.id.continueButton).performClick();
            Intent next = Screens.awaitStarted(15000);
            assertEquals(ActivityDeviceList.class.getName(), next.getComponent().getClassName());
            ActivityController<ActivityDeviceList> list = Robolectric.buildActivity(ActivityDeviceList.class, next).setup();
            viewer.opened.add(list);
            String frontDoor = Backend.get().account("alice@viewer.example").id + ".1";
            waitFor("the camera's logger", 15000, () -> {
                for (com.pelvilor.manythingviewer.Classes.Device d : AccountManager.instance.devices) if (frontDoor.equals(d.deviceId)) return d.motionThumbsKey != null;
                return false;
            });
            SharedPreferences store = CameraController.getPreferences(frontDoor + "-Settings");
            // in front: the next poll (30 s) fetches what another phone changed
            Backend.get().changeSetting(frontDoor, "DeviceName", "Porch");
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
            waitFor("the polled settings", 10000, () -> "Porch".equals(store.getString("DeviceName", null)));
            // in the background nothing is fetched; back in front after 30 s it is, at once
            list.pause();
            Backend.get().changeSetting(frontDoor, "DeviceName", "Back door");
            ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(500);
            assertEquals("Porch", store.getString("DeviceName", null));
            // its 30 s throttle reads the wall clock, which Robolectric does not move: the last run as 30 s ago
            Screens.setStatic(UploadScheduler.class, "lastRunTime", System.currentTimeMillis() - 30000);
            list.resume();
            waitFor("the settings on return", 10000, () -> "Back door".equals(store.getString("DeviceName", null)));
        } finally {
            viewer.tearDown();
        }
    }
}
