package com.pelvilor.manythingviewer.Activities;

/**
 * Pauses the recorder once. The paused flag makes later runs do nothing until it is reset.
 */
final class TalkPauseRunnable implements Runnable {
    final TalkStartTask owner;

    TalkPauseRunnable(TalkStartTask talkStartTask) {
        this.owner = talkStartTask;
    }

    @Override
    public final void run() {
        if (!this.owner.stream.paused) {
            this.owner.stream.paused = true;
            this.owner.recorder.pause();
        }
    }
}
