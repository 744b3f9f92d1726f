/*
 * Runnable that clears the analyzer's alerting flag on the controller's current detector, and is
 * skipped when there is no detector.
 */
package com.pelvilor.manythingrecorder.motion;

public final class ClearAlertingTask implements Runnable {
    final MotionController controller;
    /**
     * This is always false because the constructor takes no value, so run can only clear the flag.
     */
    final boolean alerting;

    public ClearAlertingTask(MotionController controller) {
        this.controller = controller;
        this.alerting = false;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            MotionDetector motionDetector = this.controller.detector;
            boolean value = this.alerting;
            motionDetector.analyzer.alerting = value;
        }

    }
}
