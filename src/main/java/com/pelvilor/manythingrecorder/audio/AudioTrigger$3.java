package com.pelvilor.manythingrecorder.audio;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;

public final class AudioTrigger$3 implements Runnable {
    final AudioTrigger trigger;
    final int level;

    public AudioTrigger$3(AudioTrigger trigger, int level) {
        this.trigger = trigger;
        this.level = level;
    }

    @Override
    public final void run() {
        // Levels below minLevel are ignored entirely. Any qualifying level refreshes
        // lastTriggerTime, but the event and listener call happen only when no alert is already
        // running. Both receive the same epoch-seconds value.
        if(level >= trigger.minLevel) {
            trigger.lastTriggerTime = System.currentTimeMillis();
            trigger.triggered = true;
            if(!ActivityCamera.alertInProgress) {
                trigger.triggerSeconds = System.currentTimeMillis() / 1000L;
                trigger.recorder.addEvent(MetadataQueue.EventFactory.audioAlertEvent(trigger.triggerSeconds, level), true);
                trigger.listener.onSound(trigger.triggerSeconds, level);
            }
        }
    }
}
