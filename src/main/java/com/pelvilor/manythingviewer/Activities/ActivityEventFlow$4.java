package com.pelvilor.manythingviewer.Activities;

import android.media.MediaPlayer;

final class ActivityEventFlow$4
    implements MediaPlayer.OnPreparedListener {

    ActivityEventFlow$4(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaplayer) {
        flow.cellThumbnail.setVisibility(8);
        flow.playbackProgressBar.setVisibility(8);
        flow.mediaController.hide();
        // Closes the timing report once, at the first frame, then clears the timer so a later play
        // tap can start a new one.
        if (flow.clipHeaderTracker != null) {
            flow.clipHeaderTracker.recordLap("showframe");
            flow.clipHeaderTracker.timingEnabled = true;
            flow.clipHeaderTracker.finish();
            flow.clipHeaderTracker = null;
        }
    }

    final ActivityEventFlow flow;
}
