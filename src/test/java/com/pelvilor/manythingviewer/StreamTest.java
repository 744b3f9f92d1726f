package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelvilor.manythingrecorder.support.MetadataQueue;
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
import net.ixvaza.streaming.camera.Mp4Muxer;
import net.ixvaza.streaming.codec.Packetizer;
import net.ixvaza.streaming.codec.VideoPacketizer;
import net.ixvaza.streaming.g.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 13: the live stream (RTSP push to the stream stand-in) and the mp4 chunk upload (S3 stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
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

    /**
     * The encoder's output as the camera stream hands it on: Robolectric's MediaCodec does not encode
     * camera frames, so the frames (H.264 access units) are given to the stream's own packetizer.
     */
    static final class EncodedStream extends MediaStream {
        EncodedStream() {
            packetizer = new VideoPacketizer();
        }
        @Override public Packetizer getVideoPacketizer() { return packetizer; }
        @Override public String getMimeType() { return "video/avc"; }
        @Override protected void startMediaRecorder() { }
        @Override protected void startMediaCodec() { configured = true; }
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
        client.a((Runnable) null);
        waitFor("the stream to start", 10000, client::a);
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

        client.c();
        waitFor("the teardown", 5000, () -> session.tornDown);
        assertFalse(client.a());
        assertFalse(Backend.get().camera(UserSession.instance.userId).live);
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
}
