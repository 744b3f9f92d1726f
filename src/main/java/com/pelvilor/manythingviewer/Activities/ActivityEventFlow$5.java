package com.pelvilor.manythingviewer.Activities;

import android.media.MediaPlayer;

final class ActivityEventFlow$5
    implements MediaPlayer.OnCompletionListener {

    ActivityEventFlow$5(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaplayer) {
        // Passes true for a normal finish; the error listener passes false.
        ActivityEventFlow.stopPlayback(flow, true);
    }

    final ActivityEventFlow flow;
}
