package com.pelvilor.manythingrecorder.audio;

public final class AudioTrigger$4 implements Runnable {
    final AudioTrigger trigger;

    public AudioTrigger$4(AudioTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public final void run() {
        // Delegates only; logTimestamp does nothing outside an alert.
        AudioTrigger.logTimestamp();
    }
}
