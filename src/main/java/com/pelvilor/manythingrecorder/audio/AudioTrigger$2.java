package com.pelvilor.manythingrecorder.audio;

public final class AudioTrigger$2 implements Runnable {
    final AudioTrigger trigger;

    public AudioTrigger$2(AudioTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public final void run() {
        // Delegates only; logTimestamp does nothing outside an alert.
        AudioTrigger.logTimestamp();
    }
}
