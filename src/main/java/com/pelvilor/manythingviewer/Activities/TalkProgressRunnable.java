/*
 * Loop for a background thread. While talkActive stays set, each pass raises talkProgressBar by
 * one until it reaches 101, then sleeps maxItems × 10 ms; an interrupted sleep is ignored. The
 * loop ends once talkActive turns false.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;

final class TalkProgressRunnable implements Runnable {
    final TalkTouchListener owner;

    TalkProgressRunnable(TalkTouchListener talkStartTask) {
        this.owner = talkStartTask;
    }

    @Override
    public final void run() {
        int progress = 0;
        String str = ActivityCoverFlowStream.TAG7;
        while (this.owner.stream.talkActive) {
            if (progress <= 100) {
                progress++;
                this.owner.stream.talkProgressBar.setProgress(progress);
            }
            str = ActivityCoverFlowStream.TAG7;
            try {
                Thread.sleep(AppConstants.maxItems * 10);
            } catch (Exception e) {
            }
        }
    }
}
