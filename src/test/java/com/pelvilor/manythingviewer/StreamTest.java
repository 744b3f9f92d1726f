package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.SecondTicker;
import com.pelvilor.manythingrecorder.support.StreamRestarter;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;
import com.pelvilor.stubs.backend.StreamServer;
import com.pelvilor.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.ixvaza.streaming.MediaStream;
import net.ixvaza.streaming.camera.CameraStream;
import net.ixvaza.streaming.camera.Mp4Muxer;
import net.ixvaza.streaming.codec.MediaCodecInputStream;
import net.ixvaza.streaming.codec.Packetizer;
import net.ixvaza.streaming.codec.VideoPacketizer;
import net.ixvaza.streaming.g.a;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

/** The live stream (RTSP push to the stream stand-in) and the mp4 chunk upload (S3 stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    private Thread.UncaughtExceptionHandler defaultHandler;
    private ActivityController<ActivityCamera> camera;
    private volatile boolean encoding;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Screens.freshStart();
        // a new process's restarter: nothing counted, its check window starting now
        StreamRestarter.restartCount = 0;
        StreamRestarter.lastRestartMillis = 0;
        StreamRestarter.lastForcedRestartMillis = 0;
        StreamRestarter.resetLastCheck();
        StreamServer.get().reset();
        MetadataQueue.mp4UploadRunning = false;
        MetadataQueue.metadataUploadRunning = false;
        // the recorder login of this phone: its stream name, streaming server and S3 grant
        AccountManager.instance.loginType = 1;
        AccountManager.instance.setCredentials("alice@viewer.example", "alice-password");
        assertTrue(AccountManager.instance.register(false));  // as the login screen: this phone's device uid
        assertTrue(AccountManager.instance.login());
        assertTrue(UserSession.instance.login());
    }

    @After
    public void tearDown() {
        encoding = false;
        if (camera != null) camera.pause().stop().destroy();
        ActivityCamera.sessionActive = false;
        // the recorder's CrashHandler ends the process (System.exit): never leave it installed
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * The encoder's output as the camera stream hands it on: Robolectric's MediaCodec does not encode
     * camera frames, so the frames (H.264 access units) are given to the stream's own packetizer.
     */
    static class EncodedStream extends MediaStream {
        EncodedStream() {
            packetizer = new VideoPacketizer();
        }
        @Override public Packetizer getVideoPacketizer() { return packetizer; }
        @Override public String getMimeType() { return "video/avc"; }
        @Override protected void startMediaRecorder() { }
        @Override protected void startMediaCodec() {
            // frames come through frame(): the packetizer's own reader has nothing to read and ends
            packetizer.setInputStream(new java.io.ByteArrayInputStream(new byte[0]));
            configured = true;
        }
        void frame(byte[]... nals) {
            ByteArrayOutputStream unit = new ByteArrayOutputStream();
            for (byte[] nal : nals) {
                unit.write(0); unit.write(0); unit.write(0); unit.write(1);
                unit.write(nal, 0, nal.length);
            }
            ((VideoPacketizer) packetizer).packetize(unit.toByteArray(), unit.size(), System.nanoTime() / 1000);
        }
    }

    static void waitFor(String what, long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // the uploads' ends (onPostExecute) run on the main looper
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void liveStreamReachesTheStreamServerAndStopsWithTeardown() throws Exception {
        EncodedStream stream = new EncodedStream();
        a client = new a(stream);
        AppUtils.configureStreamCredentials(client);
        stream.frame(SPS, PPS);  // the encoder's parameter sets come first
        client.startStream(null);
        waitFor("the stream to start", 10000, client::isStreaming);
        StreamServer.Session session = StreamServer.get().sessions().get(0);
        assertEquals(UserSession.instance.streamName, session.path);
        assertTrue(session.sdp.contains("sprop-parameter-sets="));
        assertTrue(Backend.get().camera(UserSession.instance.userId).live);

        byte[] idr = new byte[3000];  // larger than one packet: sent as FU-A fragments
        idr[0] = 0x65;
        for (int i = 1; i < idr.length; i++) idr[i] = (byte) (i * 7 + 1);
        byte[] slice = {0x41, (byte) 0x9a, 0x22, 0x11};
        stream.frame(slice);  // before the first key frame: not sent
        stream.frame(SPS, PPS, idr);
        stream.frame(slice);
        waitFor("the frames", 5000, () -> session.nalTypes.size() >= 4);
        assertEquals(Arrays.asList(7, 8, 5, 1), session.nalTypes);
        byte[] received = session.video.toByteArray();
        assertArrayEquals(idr, Arrays.copyOfRange(received, 4 + SPS.length + 4 + PPS.length + 4, 4 + SPS.length + 4 + PPS.length + 4 + idr.length));

        client.stopStream();
        waitFor("the teardown", 5000, () -> session.tornDown);
        assertFalse(client.isStreaming());
        assertFalse(Backend.get().camera(UserSession.instance.userId).live);
    }

    /** Chunk recording off (no mp4 muxer): frames larger than the packetizer's 64 KB read are all sent, not only the first. */
    @Test
    public void liveStreamGoesOnAfterAFrameLargerThanOneRead() throws Exception {
        CameraStream.recordingEnabled = false;
        // the camera's encoder: Robolectric's MediaCodec hands each input on as its output
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 640, 480), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        for (int i = 0; i < 3; i++) {  // a key frame, then two slices: 70,000 bytes each, 33,333 us apart
            byte[] nal = new byte[70_000];
            Arrays.fill(nal, (byte) 0x11);
            nal[0] = (byte) (i == 0 ? 0x65 : 0x41);
            int index = codec.dequeueInputBuffer(0);
            ByteBuffer input = codec.getInputBuffer(index);
            if (i == 0) input.put(new byte[] {0, 0, 0, 1}).put(SPS).put(new byte[] {0, 0, 0, 1}).put(PPS);
            input.put(new byte[] {0, 0, 0, 1}).put(nal);
            codec.queueInputBuffer(index, 0, input.position(), 1_000_000L + i * 33_333L, 0);
        }
        EncodedStream stream = new EncodedStream() {
            @Override protected void startMediaCodec() {  // as CameraStream.createEncoder joins its encoder to the packetizer
                mediaCodec = codec;
                packetizer.setInputStream(new MediaCodecInputStream(codec, mp4Muxer, "video", (byte) 0));
                configured = true;
            }
        };
        a client = new a(stream);
        AppUtils.configureStreamCredentials(client);
        client.startStream(null);
        waitFor("the stream to start", 10000, client::isStreaming);
        StreamServer.Session session = StreamServer.get().sessions().get(0);
        // the reader holds the newest frame back: the key frame and the first slice reach the server
        waitFor("the key frame", 5000, () -> session.nalTypes.size() >= 3);
        waitFor("the slice after the key frame", 5000, () -> session.nalTypes.size() >= 4);
        assertEquals(Arrays.asList(7, 8, 5, 1), session.nalTypes);
        client.stopStream();
        waitFor("the teardown", 5000, () -> session.tornDown);
    }

    @Test
    public void recordedChunkIsUploadedToS3AndReported() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        Mp4Muxer muxer = new Mp4Muxer();
        muxer.setTrackFormat(format, "video");
        long t = 1_000_000_000L;
        for (int i = 0; i < 30; i++) {
            byte[] sample = new byte[2000];
            sample[4] = (byte) (i == 0 ? 0x65 : 0x41);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, sample.length, t + i * 33_000L, i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSample("video", ByteBuffer.wrap(sample), info);
        }
        muxer.stop();
        assertEquals(1, MetadataQueue.INSTANCE.getQueue(MetadataQueue.INSTANCE.KIND_MP4).size());

        // as BaseActivity.getRecorder() binds the queue to this phone's settings
        com.pelvilor.manythingviewer.Classes.Device device = new com.pelvilor.manythingviewer.Classes.Device();
        device.deviceId = AppUtils.getPhoneUid();
        device.motionThumbsKey = UserSession.instance.logger;
        MetadataQueue.INSTANCE.settings = new com.pelvilor.manythingviewer.Classes.DeviceSettingsSync(device,
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get());
        MetadataQueue.INSTANCE.collector = MetadataQueue.INSTANCE.new Collector();
        MetadataQueue.INSTANCE.collector.start();
        try {
            State.Camera phone = Backend.get().camera(UserSession.instance.userId);
            waitFor("the S3 upload", 15000, () -> {
                synchronized (Backend.get()) {
                    return Backend.get().state().uploads.keySet().stream().anyMatch(k -> k.startsWith(phone.uidd + "/"));
                }
            });
            waitFor("the chunk event", 15000, () -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                synchronized (Backend.get()) {
                    return phone.metadata.stream().anyMatch(m -> m.toString().contains("\"type\":\"chunk\""));
                }
            });
            assertEquals(0, MetadataQueue.INSTANCE.getQueue(MetadataQueue.INSTANCE.KIND_MP4).size());
        } finally {
            MetadataQueue.INSTANCE.collector.running = false;
        }
    }

    /** The recorder screen as the red button opens it, with its preview surface made (camera permissions granted, on Wi-Fi). */
    private ActivityCamera openRecorder() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityCamera.CAMERA_PERMISSIONS);
        camera = Robolectric.buildActivity(ActivityCamera.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class).putExtra("type", 1)).setup();
        ActivityCamera cam = camera.get();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(cam.surfaceView).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback cb : new java.util.ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        return cam;
    }

    /**
     * The camera's encoder at work for the recorder's stream client: a key frame (with its SPS/PPS) of sizeAndPeriod[0]
     * bytes every sizeAndPeriod[1] ms (Robolectric's MediaCodec does not encode camera frames).
     */
    private void encode(ActivityCamera cam, int[] sizeAndPeriod) {
        EncodedStream stream = new EncodedStream();
        cam.streamClient.setSession(stream);
        encoding = true;
        Thread t = new Thread(() -> {
            while (encoding) {
                byte[] idr = new byte[sizeAndPeriod[0]];
                idr[0] = 0x65;
                stream.frame(SPS, PPS, idr);
                try {
                    Thread.sleep(sizeAndPeriod[1]);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "test-encoder");
        t.setDaemon(true);
        t.start();
    }

    private static boolean reported(State.Camera me, String text) {
        synchronized (Backend.get()) {
            for (com.google.gson.JsonObject m : me.streamReports) if (m.toString().contains(text)) return true;
        }
        return false;
    }

    private static boolean posted(State.Camera me, String text) {
        synchronized (Backend.get()) {
            for (com.google.gson.JsonObject m : me.metadata) if (m.toString().contains(text)) return true;
        }
        return false;
    }

    @Test
    public void secondTickerRestartsADroppedOrStalledLiveStreamAndReportsTheStreamError() throws Exception {
        ActivityCamera cam = openRecorder();
        String phone = AppUtils.getPhoneUid();
        cam.findViewById(R.id.redButton).performClick();  // recording
        int[] frames = {2000, 100};
        encode(cam, frames);
        // the server asks for live (its event stream's livecommand)
        waitFor("the event stream", 30000, () -> Backend.get().listeners("events", phone) >= 1);
        Backend.get().cameraTask(phone, "livecommand");
        StreamServer server = StreamServer.get();
        waitFor("the live session", 10000, () -> server.recording() != null);
        StreamServer.Session first = server.recording();

        // the server drops the session: the ticker starts a new one
        server.drop(first);
        waitFor("a new session after the drop", 10000, () -> server.recording() != null && server.recording() != first);
        StreamServer.Session second = server.recording();
        assertEquals(0, StreamRestarter.restartCount);  // a drop is no stream error

        // the server stops taking the stream: the frames back up past 250 and the ticker restarts the stream
        server.stall(second);
        frames[0] = 60000;
        frames[1] = 2;
        waitFor("the stream error restart", 20000, () -> StreamRestarter.lastForcedRestartMillis > 0);
        assertEquals(1, StreamRestarter.restartCount);
        assertTrue(StreamRestarter.lastRestartMillis > 0);
        assertTrue(StreamRestarter.lastForcedRestartMillis >= StreamRestarter.lastRestartMillis);
        server.drop(second);  // the stalled connection ends
        frames[0] = 2000;
        frames[1] = 100;
        waitFor("a new session after the restart", 10000, () -> server.recording() != null && server.recording() != second);
        // the restarter's reports: the recording session's to the stream server, the restart's split to the logger
        State.Camera me = Backend.get().camera(phone);
        waitFor("the split report", 5000, () -> reported(me, "\"type\":\"split\""));
        assertTrue(reported(me, "\"SessionID\":\"" + ActivityCamera.sessionStartSeconds + "\""));

        // the status event: the ticker's stop data (its 21st tick, about 21 s: written here as it writes it),
        // which the next start sends to the logger
        MetadataQueue.saveStopEvent(MetadataQueue.EventFactory.stopEvent(cam));
        cam.findViewById(R.id.redButton).performClick();  // recording stops
        encoding = false;
        camera.pause().stop().destroy();
        camera = null;
        Screens.settle();  // the closed recorder's uploads end
        SecondTicker.started = false;  // a new process
        openRecorder();
        waitFor("the stop event at the logger", 15000, () -> posted(me, "\"strErrs\":1"));
        assertTrue(posted(me, "\"lastStrErr\""));
        assertTrue(posted(me, "\"lastRestart\""));
    }

    /** Events saved in quick succession (several in one millisecond) each reach the logger: none is written over. */
    @Test
    public void eventsSavedTogetherAllReachTheLogger() throws Exception {
        openRecorder();
        for (int i = 0; i < 20; i++) MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.appDebugEvent("burst" + i), true);
        State.Camera me = Backend.get().camera(AppUtils.getPhoneUid());
        waitFor("the 20 events at the logger", 30000, () -> {
            java.util.Set<String> seen = new java.util.HashSet<>();
            synchronized (Backend.get()) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"action\":\"burst\\d+\"").matcher(me.metadata.toString());
                while (m.find()) seen.add(m.group());
            }
            return seen.size() == 20;
        });
    }

    @Test
    public void timeLimitsSplitOrRestartTheStreamWithoutCountingAStreamError() throws Exception {
        StreamRestarter restarter = new StreamRestarter();
        java.lang.reflect.Field windowStart = StreamRestarter.class.getDeclaredField("lastCheckMillis");
        windowStart.setAccessible(true);
        assertFalse(restarter.shouldRestart(null));
        // three minutes on, the queue nearly empty: a split report, the stream goes on
        windowStart.set(null, System.currentTimeMillis() - 181000L);
        assertTrue(restarter.shouldRestart(null));
        assertFalse(restarter.restartRequested);
        assertFalse("the window starts again", restarter.shouldRestart(null));
        // six minutes on: the stream is restarted, which is no stream error
        windowStart.set(null, System.currentTimeMillis() - 361000L);
        assertTrue(restarter.shouldRestart(null));
        assertTrue(restarter.restartRequested);
        assertEquals(0, StreamRestarter.restartCount);
        assertEquals(0, StreamRestarter.lastRestartMillis);
    }
}
