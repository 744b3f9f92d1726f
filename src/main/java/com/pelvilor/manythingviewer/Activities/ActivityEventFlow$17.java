package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.utils.DebugLog;

final class ActivityEventFlow$17
    implements android.view.View.OnClickListener {

    ActivityEventFlow$17(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onClick(View view) {
        Analytics.logButtonClick("event_dtls_replay_b");
        String tag = ActivityEventFlow.TAG;
        DebugLog.log();
        // Hides both overlay buttons so they do not cover the restarted video.
        flow.pauseButton.setVisibility(8);
        flow.replayButton.setVisibility(8);
        // Seeks first because start() alone resumes from the current position, which is the end
        // after completion.
        flow.videoView.seekTo(0);
        flow.videoView.start();
    }

    final ActivityEventFlow flow;
}
