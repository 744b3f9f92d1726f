/*
 * Runnable that switches the current detector's auto-sensitivity setting on, stored as 1, or off,
 * stored as 0.
 */
package com.pelvilor.manythingrecorder.motion;

public final class SetAutoSensitivityTask implements Runnable {
    final MotionController controller;
    final boolean enabled;

    public SetAutoSensitivityTask(MotionController controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Only the detector field changes here, and initialize copies it into the analyzer, so the
        // change takes effect on the next initialize call.
        if(this.controller.detector != null) {
            MotionDetector motionDetector = this.controller.detector;
            if(this.enabled) {
                motionDetector.autoSensitivityAdjust = 1;
            } else {
                motionDetector.autoSensitivityAdjust = 0;
            }
        }

    }
}
