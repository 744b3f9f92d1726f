package com.pelvilor.manythingviewer.Activities;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

final class ActivityEventFlow$2
    implements android.view.View.OnTouchListener {

    ActivityEventFlow$2(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; returning true consumes every
        // action of the gesture.
        switch (motionevent.getAction()) {
        default:
            break;

        case 0:
            // Arms swipe detection for this gesture; a switch disarms it so one drag moves at most
            // one event.
            flow.isRefreshing = true;
            flow.touchStartX = motionevent.getX();
            break;

        case 1:
            // This tap time is what the delayed hide compares against.
            flow.lastSwitchTime = System.currentTimeMillis();
            try {
                // Taps toggle the controls only while the player is active and not paused;
                // otherwise nothing changes.
                if (!flow.isPaused && flow.isPlayerActive && !flow.controlsVisible) {
                    flow.pauseButton.setVisibility(View.VISIBLE);
                    flow.replayButton.setVisibility(View.VISIBLE);
                    flow.mediaController.show();
                    flow.controlsVisible = true;
                } else
                if (!flow.isPaused && flow.isPlayerActive && flow.controlsVisible) {
                    flow.pauseButton.setVisibility(View.GONE);
                    flow.replayButton.setVisibility(View.GONE);
                    flow.mediaController.hide();
                    flow.controlsVisible = false;
                }
            }
            catch (Exception exception) {
                String tag = ActivityEventFlow.TAG;
                new StringBuilder("Failed to show buttons: ").append(exception.toString());
            }
            // Each tap schedules a hide after 3 s; earlier timers see the newer lastSwitchTime and
            // do nothing.
            view.postDelayed(new ActivityEventFlow$2$1(this), 3000L);
            break;

        case 2:
            // Horizontal swipe of more than 90px switches to the neighbouring event
            if (flow.isRefreshing) {
                flow.touchX = motionevent.getX();
                // Direction 0 needs a later clip: with 5 clips, index 3 may switch but index 4 may
                // not.
                if (flow.touchX - flow.touchStartX > 90F && ActivityEventFlow.indexOfCurrentItem() < ((ArrayList) ActivityEventFlow.getCurrentGroup().clips).size() - 1) {
                    ActivityEventFlow.switchEvent(flow, 0);
                    flow.isRefreshing = false;
                } else
                if (flow.touchStartX - flow.touchX > 90F && ActivityEventFlow.indexOfCurrentItem() != 0) {
                    ActivityEventFlow.switchEvent(flow, 1);
                    flow.isRefreshing = false;
                }
            }
            break;
        }
        return true;
    }

    final ActivityEventFlow flow;
}
