package com.pelvilor.manythingrecorder.audio;

import android.content.SharedPreferences;
import android.os.Handler;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.utils.PreferenceKeys;
import com.pelvilor.utils.AppUtils;

public final class AudioTrigger {
    /**
     * Indexed by the 0..10 sensitivity setting; each value is the minimum level that triggers.
     * Index 0 accepts any level.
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
     * With no handler, r is silently dropped.
     */
    public final void post(Runnable r) {
        if(this.handler != null) {
            this.handler.post(r);
        }

    }

    /**
     * The stored preference must be 0..10, or the array lookup throws.
     */
    public final void loadSensitivity() {
        int sensitivity = AppUtils.getIntPreferenceOr("AudioSensitivity", this.prefs, PreferenceKeys.DEFAULT_AUDIO_SENSITIVITY);
        this.minLevel = sensitivityLevels[sensitivity];
    }

    /**
     * Returns the last index whose level is <= level, e.g. 60 gives 5. Negative levels give 0.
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

    public interface AudioListener {
        void onSound(long timeSeconds, int level);
    }
}
