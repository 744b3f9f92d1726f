package net.ixvaza.streaming;

import android.hardware.Camera;
import android.os.Build;

/**
 * Preview and encoder statistics shared by the camera streams, and the preview size chosen for
 * the MediaRecorder. Times are in ms.
 */
public final class StreamStats {

  public static volatile long lastStopMs = 0L;  // last stream stop
  public static volatile long lastFrameMs = 0L;  // last preview frame
  public static volatile int lastFrameSize = 0;  // bytes of the last preview frame
  public static volatile long droppedFrames = 0L;  // preview callbacks without data
  public static volatile long previewStartMs = 0L;  // preview callback installed
  public static volatile long recordStarts = 0L;  // MediaRecorder start attempts
  public static volatile long encoderStarts = 0L;  // MediaRecorder starts that succeeded
  public static volatile long startedMs = 0L;  // last encoder output hooked to the packetizer
  /** When set the MediaRecorder is given the requested frame rate, otherwise the camera's. */
  public static volatile boolean fixedFramerate = true;

  private static volatile Camera.Size videoSize = null;

  private StreamStats() {
  }

  /**
   * The preview is drawn into a SurfaceTexture, and the encoder fed through its input Surface,
   * from API 18 (MediaCodec.createInputSurface) on.
   */
  public static boolean usesSurfaceTexture() {
    return Build.VERSION.SDK_INT >= 18;
  }

  public static void setPreviewSize(Camera.Size size) {
    videoSize = size;
  }

  /** The size set by the last setPreviewSize(), or null before any preview. */
  public static Camera.Size getVideoSize() {
    return videoSize;
  }
}
