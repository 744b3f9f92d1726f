/*
 * Releases one permit on the supplied semaphore when a MediaPlayer finishes playing, so a thread
 * blocked acquiring that semaphore continues.
 */
package net.ixvaza.streaming.camera;

import android.media.MediaPlayer;

import java.util.concurrent.Semaphore;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

  final CameraStream stream;
  final Semaphore semaphore;

  public PlaybackCompletionListener(CameraStream stream, Semaphore temp) {

    this.stream = stream;
    this.semaphore = temp;
  }

  @Override
  public final void onCompletion(MediaPlayer mp) {

    this.semaphore.release();
  }
}
