package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.DebugLog;

final class ActivityEventFlow$18
    implements android.view.View.OnClickListener {

    ActivityEventFlow$18(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onClick(View view) {
        Analytics.logButtonClick("event_dtls_pause_b");
        String tag = ActivityEventFlow.TAG;
        DebugLog.log();
        // Setting isPaused makes the next play tap resume in place instead of preparing the video
        // again.
        flow.isPaused = true;
        flow.videoView.pause();
        flow.pauseButton.setVisibility(8);
        flow.replayButton.setVisibility(8);
        // The play icon over the frame stays until the play handler hides it on resume.
        flow.thumbnailImage.setImageResource(R.drawable.playiconshadow);
        flow.thumbnailImage.setVisibility(0);
    }

    final ActivityEventFlow flow;
}
