/*
 * Plays one video in a VideoView with a media controller. It takes either a direct "url" extra or
 * a "clip_id", from which it builds an HLS playlist address. If a HEAD request for that playlist
 * does not return 200, it falls back to an mp4 clip. playVideo shows the progress bar and installs
 * listeners that hide it once prepared and leave the screen on error or completion. It then posts
 * setVideoURI and start to the UI thread, so it can be called from the clip thread.
 */
package com.pelvilor.manythingviewer.Activities;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.R;

public class ActivityVideoPlayer extends BaseActivity {

	public static final String TAG20 = ActivityVideoPlayer.class.getSimpleName();
	private VideoView videoView;
	String videoUrl;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play_tutorial);
		final MediaController mediaController = new MediaController(this);
		final Bundle extras = getIntent().getExtras();
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		videoView = (VideoView) findViewById(R.id.videoView1);
		videoView.setMediaController(mediaController);
		// "url" takes precedence when both keys are present; with neither key, nothing is played.
		if (extras.containsKey("url")) {
			videoUrl = extras.getString("url");
			playVideo();
		} else if (extras.containsKey("clip_id")) {
			setProgressVisibility(View.VISIBLE);
			// The HEAD check runs off the main thread because Android forbids network calls there.
			// playVideo is then called from this worker thread.
			new Thread() {
				@Override
				public final void run() {
					videoUrl = "https://clipcdn.acme.example/clips/" + extras.getString("clip_id") + "/clip.m3u8";
					// fall back to the mp4 clip when the HLS playlist is not available
					if (PelvilorHttpClient.getStatusCode(videoUrl, "HEAD") != 200) {
						videoUrl = "https://clipcdn.acme.example/clips/" + extras.getString("clip_id") + "/clip.mp4";
					}
					playVideo();
				}
			}.start();
		}
	}

	/**
	 * Only the final setVideoURI and start are posted with runOnUiThread. The listener setup above
	 * it runs on whichever thread calls playVideo.
	 */
	void playVideo() {
		setProgressVisibility(View.VISIBLE);
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public final boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so VideoView shows no error dialog
				// and does not also fire the completion listener. The screen is therefore closed
				// once, not twice.
				onBackPressed();
				return true;
			}

		});

		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mp) {
				onBackPressed();
			}
		});

		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public final void onPrepared(MediaPlayer mp) {
				// The spinner shown at the start of playVideo stays up until the player is
				// prepared.
				setProgressVisibility(View.GONE);
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				videoView.setVideoURI(Uri.parse(videoUrl));
				videoView.start();
			}
		});

	}

	/**
	 * Guards against a layout without the progress bar, since both onCreate and playVideo call
	 * this.
	 */
	private void setProgressVisibility(final int visibility) {
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
	}

}
