/*
 * Opens the stream activity's media player with the given config and callback. On first use it
 * looks up videoView1 and stores it in the player field, so later runs reuse that view.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingviewer.R;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

final class PlayerOpenRunnable implements Runnable {
    final MediaPlayer.MediaPlayerCallback callback;
    final MediaPlayerConfig config;
    final ActivityCoverFlowStream stream;

    PlayerOpenRunnable(ActivityCoverFlowStream activityCoverFlowStream, MediaPlayerConfig mediaPlayerConfig, MediaPlayer.MediaPlayerCallback mediaPlayerCallback) {
        this.stream = activityCoverFlowStream;
        this.config = mediaPlayerConfig;
        this.callback = mediaPlayerCallback;
    }

    @Override
    public final void run() {
        if (this.stream.player == null) {
            // The lookup needs the activity's content view to be set already, and the cast
            // requires videoView1 to be a MediaPlayer.
            this.stream.player = (MediaPlayer) this.stream.findViewById(R.id.videoView1);
        }
        this.stream.player.Open(this.config, this.callback);
    }
}
