package net.ixvaza.streaming.h;

/**
 * The name SecondTicker uses for CameraStream's static side: every member is
 * net.ixvaza.streaming.camera.g's (readCrashReports, dumpStackTrace, writeCrashReport,
 * restartFrozenPreview, isSurfaceReady, configuringEncoder, switchingCamera).
 */
public final class g extends net.ixvaza.streaming.camera.g {

  private g() {
  }
}
