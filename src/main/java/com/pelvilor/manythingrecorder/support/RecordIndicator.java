/*
 * Shows a blinking record light and a running elapsed-time label while recording. start() and
 * stop() only post work to the given Handler, whose thread owns the running flag and schedules
 * blinkTask and timerTask. Each task pushes its view change to the UI thread through the activity
 * and then re-posts itself while running stays true. stop() removes the pending ticks and resets
 * the label and the light, so a later start() begins from a clean state.
 */
package com.pelvilor.manythingrecorder.support;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.R;

public class RecordIndicator{

    ActivityCamera activity;
    TextView timerView;
    ImageView indicator;
    Handler handler;
    private final String tag = RecordIndicator.class.getSimpleName();
    private final long blinkIntervalMs= 500;
    private final long timerIntervalMs = 1000;
    /**
     * Set on each timer tick to the current time, not the recording start; the start comes from
     * ActivityCamera.recordingStartTime.
     */
    long startTime;
    long elapsed;
    /**
     * Volatile because it is written on the handler thread and read inside the UI-thread
     * runnables.
     */
    volatile boolean running = false;
    boolean blinkOn = false;

    public RecordIndicator(ActivityCamera activity, TextView timerView, ImageView indicator, Handler handler){
        this.activity = activity;
        this.timerView = timerView;
        this.indicator = indicator;
        this.handler = handler;
    }

    /**
     * With no handler the task is dropped, so start() and stop() then do nothing.
     */
    public final void post(Runnable task){
        if(handler != null) handler.post(task);
    }

    public final void start(){
        final RecordIndicator recordIndicator = this;
        post(new Runnable() {
            @Override
            public final void run() {
                // Both tasks are queued behind this runnable on the same handler, so running is
                // already true when they first run. A second start() while running returns here
                // instead of doubling the ticks.
                if (recordIndicator.running) return;
                recordIndicator.post(recordIndicator.blinkTask);
                recordIndicator.post(recordIndicator.timerTask);
                recordIndicator.running = true;
            }
        });
    }

    public final void stop(){
        final RecordIndicator recordIndicator = this;
        post(new Runnable() {
            @Override
            public final void run() {
                if (recordIndicator.running) {
                    recordIndicator.running = false;
                    recordIndicator.handler.removeCallbacks(recordIndicator.blinkTask);
                    recordIndicator.handler.removeCallbacks(recordIndicator.timerTask);
                    recordIndicator.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordIndicator.timerView.setText(ActivityCamera.formatElapsedTime(0));
                            recordIndicator.indicator.setImageResource(R.drawable.record_off);
                            recordIndicator.blinkOn = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Toggles the light every 500 ms, so one off-and-on cycle takes a second. The UI runnable
     * re-checks running because it may run after stop() has cleared it.
     */
    Runnable blinkTask = new Runnable(){
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        if (blinkOn) {
                            indicator.setImageResource(R.drawable.record_off);
                            blinkOn = false;
                        } else if (!blinkOn) {
                            indicator.setImageResource(R.drawable.record_on_glow);
                            blinkOn = true;
                        }
                    }
                }
            });
            if (running && handler != null) handler.postDelayed(blinkTask, blinkIntervalMs);
        }
    };

    Runnable timerTask = new Runnable(){
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        startTime = System.currentTimeMillis();
                        // For example, 65000 ms after recordingStartTime the label shows
                        // formatElapsedTime(65000).
                        elapsed = startTime - ActivityCamera.recordingStartTime;
                        timerView.setText(ActivityCamera.formatElapsedTime(elapsed));
                    } else {
                        timerView.setText(ActivityCamera.formatElapsedTime(0));
                    }
                }
            });
            if (running && handler != null) handler.postDelayed(timerTask, timerIntervalMs);
        }
    };
}
