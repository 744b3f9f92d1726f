package com.pelvilor.manythingrecorder.support;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.R;

/**
 * Stops both loops and resets the display to zero with the record_off icon. Does nothing if not
 * running.
 */
public final class RecordIndicator$4 implements Runnable {
    final RecordIndicator recordIndicator;

    public RecordIndicator$4(RecordIndicator recordIndicator) {
        this.recordIndicator = recordIndicator;
    }

    @Override
    public final void run() {
        if (recordIndicator.running) {
            recordIndicator.running = false;
            // Unlike post, this path expects handler to be non-null.
            recordIndicator.handler.removeCallbacks(recordIndicator.blinkTask);
            recordIndicator.handler.removeCallbacks(recordIndicator.timerTask);
            // running is already false, so any tick still in flight skips its icon change and
            // cannot undo this reset.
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
}
