/*
 * Compares audio levels against a minimum level picked from a fixed sensitivity table, running
 * both the comparison and the sensitivity reload as Runnables on the given Handler so the shared
 * fields change on that handler's thread. A level at or above minLevel records the trigger time
 * and sets triggered. When no camera alert is in progress, it also queues an audio alert event in
 * MetadataQueue and notifies the AudioListener with the same whole-second timestamp.
 * loadSensitivity should run before levels are fed, because minLevel defaults to 0 and any
 * non-negative level would then trigger.
 */
package com.pelvilor.manythingrecorder.audio;

import android.content.SharedPreferences;
import android.os.Handler;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.utils.PreferenceKeys;
import com.pelvilor.utils.AppUtils;

public final class AudioTrigger {
    /**
     * The stored sensitivity preference indexes this ascending table directly, so index 0 needs
     * level 0 and index 10 needs 200; a stored value outside 0..10 makes loadSensitivity throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] sensitivityLevels = new int[]{0, 10, 25, 40, 55, 70, 85, 100, 120, 150, 200};

    private Handler handler;
    AudioListener listener;
    int minLevel;
    long lastTriggerTime;
    public boolean triggered;
    long triggerSeconds;
    private SharedPreferences prefs;
    long lastUpdateTime;
    protected final long maxWait = 20000L;
    protected final long cooldown = 4000L;
    MetadataQueue recorder;

    static void logTimestamp() {
        if(ActivityCamera.alertInProgress) {
            System.currentTimeMillis();
        }
    }

    public AudioTrigger(SharedPreferences settings, AudioListener listener, Handler handler) {
        this.recorder = MetadataQueue.INSTANCE;
        this.prefs = settings;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * With a null handler the Runnable is silently dropped, so feedLevel, updateSensitivity and
     * stopAudioTrigger then change nothing except the direct assignment in stopAudioTrigger.
     */
    public final void post(Runnable r) {
        if(this.handler != null) {
            this.handler.post(r);
        }

    }

    /**
     * Reloads the sensitivity on the trigger's handler.
     */
    public final void updateSensitivity() {
        post(new Runnable() {
            @Override
            public final void run() {
                AudioTrigger.this.loadSensitivity();
                AudioTrigger.this.lastUpdateTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Judges one audio level (the stream's level, read once a second) on the trigger's handler.
     */
    public final void feedLevel(final int level) {
        final AudioTrigger trigger = this;
        post(new Runnable() {
            @Override
            public final void run() {
                if(level >= trigger.minLevel) {
                    trigger.lastTriggerTime = System.currentTimeMillis();
                    trigger.triggered = true;
                    if(!ActivityCamera.alertInProgress) {
                        // Seconds are truncated, and the one value is shared by the queued event
                        // and the listener call so both report the same moment.
                        trigger.triggerSeconds = System.currentTimeMillis() / 1000L;
                        trigger.recorder.addEvent(MetadataQueue.EventFactory.audioAlertEvent(trigger.triggerSeconds, level), true);
                        trigger.listener.onSound(trigger.triggerSeconds, level);
                    }
                }
            }
        });
    }

    /**
     * Ends the trigger's part in an overrun alert: a detection already read no longer counts.
     */
    public final void stopAudioTrigger() {
        // This is cleared at once on the caller's thread, but a feedLevel Runnable already queued
        // on the handler can still set it true again afterwards.
        this.triggered = false;
        post(new Runnable() {
            @Override
            public final void run() {
                AudioTrigger.logTimestamp();
            }
        });
    }

    public final void loadSensitivity() {
        int sensitivity = AppUtils.getIntPreferenceOr("AudioSensitivity", this.prefs, PreferenceKeys.DEFAULT_AUDIO_SENSITIVITY);
        this.minLevel = sensitivityLevels[sensitivity];
    }

    /**
     * Returns the highest index whose table entry is at or below the level, because the table
     * ascends; for example, level 60 passes entries up to 55 and returns 4, while any level below
     * 10 returns 0.
     */
    public static int indexForLevel(int level) {
        int index = 0;

        for(int i = 0; i < sensitivityLevels.length; ++i) {
            if(level >= sensitivityLevels[i]) {
                index = i;
            }
        }

        return index;
    }

    /**
     * Called on the handler's thread, and only for levels at or above minLevel while no camera
     * alert is running.
     */
    public interface AudioListener {
        void onSound(long timeSeconds, int level);
    }
}
