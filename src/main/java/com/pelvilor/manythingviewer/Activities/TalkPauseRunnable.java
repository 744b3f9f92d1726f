package com.pelvilor.manythingviewer.Activities;

/**
 * Stops the recorder once. The paused flag makes later runs do nothing until it is reset.
 */
final class TalkPauseRunnable implements Runnable {
    final TalkTouchListener owner;

    TalkPauseRunnable(TalkTouchListener talkStartTask) {
        this.owner = talkStartTask;
    }

    @Override
    public final void run() {
        if (!this.owner.stream.paused) {
            this.owner.stream.paused = true;
            this.owner.talkbackRecorder.stopRecording();
        }
    }
}
