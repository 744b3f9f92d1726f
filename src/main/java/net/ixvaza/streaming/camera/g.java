package net.ixvaza.streaming.camera;

/**
 * CameraStream's static side under the short name its callers use (net.ixvaza.streaming.h.g is
 * the same): crash reports, the frozen-preview restart, and the flags that say whether a live
 * stream may be started now.
 */
public class g {

  /** Set while a stream configures or starts its encoder (MediaStream.configure/start). */
  public static volatile boolean configuringEncoder = false;
  /** Set while CameraStream.switchCamera() swaps the camera. */
  public static volatile boolean switchingCamera = false;

  protected g() {
  }

  /** The crash reports left by earlier runs, which are deleted once read; "" when none. */
  public static String readCrashReports() {
    return CameraStream.readCrashReports();
  }

  /** Writes the stack trace as a crash report, closes the camera and ends the process. */
  public static void dumpStackTrace(StackTraceElement[] trace) {
    CameraStream.dumpStackTrace(trace);
  }

  /** Writes the message as a crash report, closes the camera and ends the process. */
  public static void writeCrashReport(String message) {
    CameraStream.writeCrashReport(message);
  }

  /** Restarts a preview that has stopped delivering frames: stop, then start again. */
  public static void restartFrozenPreview() {
    synchronized (CameraStream.lock) {
      if (CameraStream.camera != null) {
        try {
          CameraStream.camera.stopPreview();
        } catch (RuntimeException e) {
          e.toString();
        }
        try {
          CameraStream.resumePreview();
        } catch (RuntimeException e) {
          e.toString();
        }
      }
    }
  }

  /** Whether the preview surface exists (between surfaceCreated and surfaceDestroyed). */
  public static boolean isSurfaceReady() {
    return CameraStream.surfaceReady;
  }
}
