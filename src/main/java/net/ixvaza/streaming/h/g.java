package net.ixvaza.streaming.h;

/**
 * The name SecondTicker uses for CameraStream's static side: every member is
 * net.ixvaza.streaming.camera.g's (G, a, d, D, S, T, s).
 */
public final class g extends net.ixvaza.streaming.camera.g {

  private g() {
  }
}
