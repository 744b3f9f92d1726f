package com.pelvilor.manythingrecorder.audio;

public final class AudioTrigger$1 implements Runnable {
    final AudioTrigger trigger;

    public AudioTrigger$1(AudioTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public final void run() {
        // lastUpdateTime is stamped only after the new sensitivity is in place.
        this.trigger.loadSensitivity();
        this.trigger.lastUpdateTime = System.currentTimeMillis();
    }
}
