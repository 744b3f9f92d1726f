/*
 * Runnable that stops any current detector, builds a fresh one from the saved preferences and
 * starts it, so the new analyzer begins with zeroed pixel history.
 */
package com.pelvilor.manythingrecorder.motion;

public final class RestartDetectorTask implements Runnable {
    final MotionController controller;

    public RestartDetectorTask(MotionController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            this.controller.detector.stop();
        }

        this.controller.createDetector();
        if(this.controller.detector != null) {
            this.controller.detector.start();
        }

    }
}
