/*
 * Keeps a progress bar in step with a VideoView on a 0 to 1000 scale, with playback position as
 * primary progress and buffered percentage as secondary progress. When the bar is a SeekBar,
 * dragging it also seeks the video. show starts a handler loop that refreshes the bar at each
 * whole second of playback, and hide stops it. Dragging pauses updates until the drag ends. The
 * caller assigns videoView after construction.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.VideoView;

public class VideoProgressController {

	private static final String TAG = VideoProgressController.class.getSimpleName();
	private final ProgressBar progressBar;
	public VideoView videoView;
	private boolean seeking = false;
	/**
	 * True between show and hide; the refresh loop only reschedules while it is set.
	 */
	private boolean running = false;
	private int lastPosition;

	public VideoProgressController(ProgressBar _progressBar) {

		progressBar = _progressBar;

		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				((SeekBar) progressBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && videoView != null) {
							// Maps the 0 to 1000 bar to milliseconds: progress 250 on an 80000 ms
							// video seeks to 20000 ms. The long multiplication keeps long videos
							// from overflowing int.
							final long seekPosition = ((long) videoView.getDuration() * progress) / 1000L;
							videoView.seekTo((int) seekPosition);
						}
					}

					public void onStartTrackingTouch(SeekBar arg0) {

						show();
						seeking = true;

						// show queued a refresh, and this cancels it, so during a drag the bar
						// stays visible but is not moved by playback.
						progressHandler.removeMessages(1);
					}

					public void onStopTrackingTouch(SeekBar arg0) {

						// Cleared first because updateProgress does nothing while seeking is set.
						seeking = false;
						updateProgress();
						show();

						progressHandler.sendEmptyMessage(1);
					}
				});
			}
			// Both updateProgress and the seek listener assume this scale of 1000.
			progressBar.setMax(1000);
		}
	}

	public final void hide() {

		progressBar.setVisibility(View.INVISIBLE);

		try {
			progressHandler.removeMessages(1);
		} catch (final IllegalArgumentException ex) {
			// ignore this
		}
		// With running false, a pending refresh will not reschedule itself, even if one slipped
		// past removeMessages.
		running = false;
	}

	public final void show() {

		progressBar.setVisibility(View.VISIBLE);

		if (!running)
			updateProgress();
		running = true;

		progressHandler.sendEmptyMessage(1);
	}

	// Refreshes the progress bar on each full second while the video is playing
	private final Handler progressHandler = new Handler() {
		// The Handler is built during field initialisation without a Looper argument, so it runs
		// on the Looper of the thread that constructed the controller.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					try {
						final int pos = updateProgress();
						if (!seeking && running && videoView.isPlaying()) {
							final Message m = obtainMessage(1);
							// Delays until the next whole second: at position 12345 ms it waits
							// 655 ms. The loop ends once playback stops, a drag starts or hide
							// runs, and only show starts it again.
							sendMessageDelayed(m, 1000 - (pos % 1000));
						}
					} catch (final Exception ex) {
						Log.w(TAG, "Failed to show mProgressBar: " + ex.toString(), ex);
					}
					break;
			}
		}
	};

	private int updateProgress() {

		int position = 0;

		if (videoView != null && !seeking) {
			position = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			if (progressBar != null) {
				if (duration > 0) {
					// use long to avoid overflow
					long pos = 1000L * position / duration;
					// Example: 30000 ms into a 120000 ms video gives 250; a duration of zero or
					// less leaves the primary progress unchanged.
					progressBar.setProgress((int) pos);
					lastPosition = position;
				}
				int percent = videoView.getBufferPercentage();
				// Buffer percentage 0 to 100 times 10 matches the 1000 scale.
				progressBar.setSecondaryProgress(percent * 10);
			}
		}
		return position;
	}

	public final void resetProgress() {

		if (progressBar != null)
			progressBar.setProgress(0);
	}
}
