/*
 * Runnable that, if a detector exists, stops it: the analyzer runs its alert timeout check and is
 * then disabled.
 */
package com.pelvilor.manythingrecorder.motion;

public final class StopDetectorTask implements Runnable {
    final MotionController controller;

    public StopDetectorTask(MotionController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            this.controller.detector.stop();
        }

    }
}
