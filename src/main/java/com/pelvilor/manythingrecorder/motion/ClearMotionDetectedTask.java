/*
 * Runnable that clears the analyzer's motionDetected flag on the controller's current detector,
 * and is skipped when there is no detector.
 */
package com.pelvilor.manythingrecorder.motion;

public final class ClearMotionDetectedTask implements Runnable {
    final MotionController controller;
    /**
     * The constructor sets this to false and nothing changes it, so each run writes false.
     */
    final boolean motionDetected;

    public ClearMotionDetectedTask(MotionController controller) {
        this.controller = controller;
        this.motionDetected = false;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            MotionDetector motionDetector = this.controller.detector;
            boolean value = this.motionDetected;
            motionDetector.analyzer.motionDetected = value;
        }

    }
}
