/*
 * Releases one permit on the supplied semaphore when a MediaPlayer reports an error, then returns
 * false, so the player also calls its completion listener.
 */
package net.ixvaza.streaming.camera;

import android.media.MediaPlayer;

import java.util.concurrent.Semaphore;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

  final CameraStream stream;
  final Semaphore semaphore;

  public PlaybackErrorListener(CameraStream stream, Semaphore temp) {

    this.stream = stream;
    this.semaphore = temp;
  }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {

    this.semaphore.release();
    return false;
  }
}
