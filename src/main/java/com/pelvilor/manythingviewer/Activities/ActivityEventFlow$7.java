/*
 * Runnable that returns the event flow screen to its stopped state: it shows the thumbnail cell
 * with a play or replay icon, hides the pause, replay and progress views, and shows the media
 * controller.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.R;

final class ActivityEventFlow$7
    implements Runnable {
	
    ActivityEventFlow$7(ActivityEventFlow eventflow, boolean flag) {
        flow = eventflow;
        replay = flag;
    }

    @Override
    public final void run() {
        // Exceptions from these view calls are caught, so run never rethrows them.
        try {
            flow.cellThumbnail.setVisibility(View.VISIBLE);
            // True selects the replay icon, false the play icon.
            flow.thumbnailImage.setImageResource(replay ? R.drawable.replayiconshadow : R.drawable.playiconshadow);
            flow.thumbnailImage.setVisibility(View.VISIBLE);
            flow.pauseButton.setVisibility(View.GONE);
            flow.replayButton.setVisibility(View.GONE);
            flow.playbackProgressBar.setVisibility(View.GONE);
            flow.mediaController.show();
        }
        catch (Exception exception) {
            String tag = ActivityEventFlow.TAG;
            new StringBuilder("Failed to reset icons: ").append(exception.toString());
        }
    }

    final ActivityEventFlow flow;
    final boolean replay;
}
