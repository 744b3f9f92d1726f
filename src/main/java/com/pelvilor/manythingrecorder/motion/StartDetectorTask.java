/*
 * Runnable that replaces the controller's detector with a fresh one built from the saved
 * preferences and enables its analyzer.
 */
package com.pelvilor.manythingrecorder.motion;

public final class StartDetectorTask implements Runnable {
    final MotionController controller;

    public StartDetectorTask(MotionController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.createDetector();
        if(this.controller.detector != null) {
            this.controller.detector.start();
        }

    }
}
