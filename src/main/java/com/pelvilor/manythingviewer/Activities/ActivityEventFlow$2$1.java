package com.pelvilor.manythingviewer.Activities;

final class ActivityEventFlow$2$1
    implements Runnable {

    ActivityEventFlow$2$1(ActivityEventFlow$2 _pcls2) {
        parent = _pcls2;
    }

    @Override
    public final void run() {
        // Acts only if no tap ended within the last 3000 ms, so an older timer cannot hide
        // controls shown by a newer tap.
        if (System.currentTimeMillis() - parent.flow.lastSwitchTime >= 3000L)
            try {
                parent.flow.pauseButton.setVisibility(8);
                parent.flow.replayButton.setVisibility(8);
                if (parent.flow.videoView.isPlaying())
                    parent.flow.mediaController.hide();
            }
            catch (Exception exception) {
                String tag = ActivityEventFlow.TAG;
                new StringBuilder("Failed to set visibilities:").append(exception.toString());
            }
    }

    final ActivityEventFlow$2 parent;
}
