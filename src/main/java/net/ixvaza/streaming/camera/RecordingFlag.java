package net.ixvaza.streaming.camera;

/**
 * Counts the encoded video frames. MediaCodecInputStream calls reset() once a frame has been
 * handed on in full, or dropped, which stamps the time and counts the frame.
 */
public final class RecordingFlag {

  /** Time in ms at which the last frame was finished, 0 before the first one. */
  public static volatile long lastFrameMs = 0L;
  /** Frames finished since the process started. */
  public static volatile long frameCount = 0L;

  private RecordingFlag() {
  }

  public static void reset() {
    lastFrameMs = System.currentTimeMillis();
    frameCount++;
  }
}
