/*
 * Runnable that sets the analyzer's active flag on the current detector to the value given at
 * construction, and is skipped when there is no detector.
 */
package com.pelvilor.manythingrecorder.motion;

import com.pelvilor.utils.DebugLog;

public final class SetActiveTask implements Runnable {
    final MotionController controller;
    final boolean active;

    public SetActiveTask(MotionController controller, boolean active) {
        this.controller = controller;
        this.active = active;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            MotionDetector motionDetector = this.controller.detector;
            boolean value = this.active;
            com.pelvilor.manythingrecorder.motion2.MotionDetector analyzer = motionDetector.analyzer;
            DebugLog.trace();
            // The flag is written only when it differs, so a repeated value leaves the analyzer
            // untouched.
            if(value != analyzer.active) {
                analyzer.active = value;
            }

        }
    }
}
