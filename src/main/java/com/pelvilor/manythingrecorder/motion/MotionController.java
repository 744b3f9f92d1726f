/*
 * Holds the current MotionDetector and routes changes to it through post, which hands runnables to
 * an Android Handler so they run on its thread in the order posted. With no handler, runnables are
 * dropped. The constructor builds a detector at once, so detector is non-null afterwards unless it
 * is reassigned. The runnables read the public detector field again when they run and do nothing
 * if it is null.
 */
package com.pelvilor.manythingrecorder.motion;

import android.content.SharedPreferences;
import android.os.Handler;

import com.pelvilor.manythingrecorder.settings.MotionGridStore;
import com.pelvilor.utils.DebugLog;

public final class MotionController {
    private Handler handler;
    public MotionDetector detector = null;
    private MotionListener listener;
    private SharedPreferences prefs;


    public MotionController(SharedPreferences prefs, MotionListener listener, Handler handler) {
        this.prefs = prefs;
        this.listener = listener;

        this.handler = handler;
        createDetector();
    }

    public final void post(final Runnable runnable) {
        if (this.handler == null) {
            // Without a handler the runnable is dropped.
        } else {
            this.handler.post(runnable);
        }
    }

    /**
     * Replaces detector with a new one built from the saved preferences and listener, and does not
     * call stop on the old one.
     */
    final void createDetector() {
        this.detector = new MotionDetector(this.prefs, this.listener);
    }

    public final void setSensitivity(final int sensitivity) {
        post(new Runnable() {
            MotionController controller = MotionController.this;

            @Override
            public void run() {
                if (controller.detector != null) {
                    MotionDetector motionDetector = controller.detector;
                    int value = sensitivity;

                    DebugLog.trace();
                    final String message = String.format(
                            "updating mMotionSensitivity from %s to %s", motionDetector.motionSensitivity,
                            value);

                    // The analyzer picks up the new index only when initialize runs next, which is
                    // why initialize is called right after the write.
                    motionDetector.motionSensitivity = value;
                    motionDetector.analyzer.initialize();
                }
            }
        });
    }

    public final void setMotionMask(final boolean[][] grid) {
        post(new Runnable() {
            MotionController controller = MotionController.this;

            @Override
            public void run() {
                if (this.controller.detector != null) {
                    // The grid comes [column][row], 10 by 6, as loadMotionGrid gives it, and is
                    // transposed as at load to the analyzer's [row][column], 6 by 10.
                    this.controller.detector.motionMask = MotionGridStore.transposeGrid(grid);
                }
            }
        });
    }
}
