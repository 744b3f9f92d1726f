package net.ixvaza.streaming.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the encoded video of a stream as mp4 chunks for upload. Each chunk starts at a key
 * frame and is written to pelvilorMeta/mp4/UID/START.mp4; when it is finished its data file
 * pelvilorMeta/mp4files/UID/START.dat ({startt, endt, session, codec, bitrate[, alert]}, times in
 * ms) is written and queued for the uploader. START is the chunk's first frame time in ms.
 *
 * startTime is that time in µs while a chunk is open. Setting it to 0 (CameraStream.resetFrameTimer)
 * ends the chunk at the next key frame, where the next one starts.
 */
public final class Mp4Muxer {

  public volatile boolean muxerStarted = false;
  public volatile long startTime = 0L;

  private MediaFormat videoFormat = null;
  private MediaMuxer muxer = null;
  private int track = -1;
  private String name;
  private long firstUs;
  private long lastUs;
  private long bytes;

  /** The video track's format, known once the encoder has produced its parameter sets. */
  public synchronized void setTrackFormat(MediaFormat format, String type) {
    if ("video".equals(type)) {
      videoFormat = format;
    }
  }

  public synchronized void writeSample(String type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
    if (!"video".equals(type) || videoFormat == null || info.size <= 0
        || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
      return;
    }
    boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    if (muxerStarted && startTime == 0L && keyFrame) {
      finish();
    }
    if (!muxerStarted) {
      if (!keyFrame || !open(info.presentationTimeUs)) {
        return;
      }
    }
    try {
      ByteBuffer sample = buffer.duplicate();
      sample.limit(info.offset + info.size);
      sample.position(info.offset);
      MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
      out.set(0, info.size, info.presentationTimeUs - firstUs, info.flags);
      muxer.writeSampleData(track, sample.slice(), out);
      lastUs = info.presentationTimeUs;
      bytes += info.size;
    } catch (RuntimeException e) {
      e.toString();
    }
  }

  /** Finishes the open chunk, if any. */
  public synchronized void stop() {
    if (muxerStarted) {
      finish();
    }
  }

  private boolean open(long timeUs) {
    try {
      name = String.valueOf(timeUs / 1000L);
      File file = new File(MetadataQueue.getStorageDir("mp4"), name + ".mp4");
      muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      track = muxer.addTrack(videoFormat);
      muxer.start();
    } catch (IOException | RuntimeException e) {
      e.toString();
      if (muxer != null) {
        muxer.release();
        muxer = null;
      }
      return false;
    }
    firstUs = timeUs;
    lastUs = timeUs;
    bytes = 0L;
    startTime = timeUs;
    muxerStarted = true;
    return true;
  }

  private void finish() {
    muxerStarted = false;
    try {
      muxer.stop();
    } catch (RuntimeException e) {
      e.toString();
    }
    muxer.release();
    muxer = null;
    long durationUs = lastUs - firstUs;
    try {
      JSONObject data = new JSONObject();
      data.put("startt", firstUs / 1000L);
      data.put("endt", lastUs / 1000L);
      data.put("session", ActivityCamera.sessionStartSeconds);
      data.put("codec", "h264");
      data.put("bitrate", durationUs > 0 ? bytes * 8L * 1000000L / durationUs : 0L);
      if (ActivityCamera.alertInProgress) {
        data.put("alert", MetadataQueue.INSTANCE.eventFactory.middleAlertEvent(ActivityCamera.alertTimestamp,
            ActivityCamera.alertReason));
      }
      File dataFile = new File(MetadataQueue.getStorageDir("mp4files"), name + ".dat");
      FileOutputStream out = new FileOutputStream(dataFile);
      try {
        out.write(data.toString().getBytes("UTF-8"));
      } finally {
        out.close();
      }
      MetadataQueue.INSTANCE.enqueue(MetadataQueue.INSTANCE.KIND_MP4, dataFile.getPath());
    } catch (IOException | JSONException e) {
      e.toString();
    }
  }
}
