/*
 * Runnable that asks the current detector's analyzer to check its alert timeout, doing nothing
 * when the controller holds no detector.
 */
package com.pelvilor.manythingrecorder.motion;

public final class CheckAlertTimeoutTask implements Runnable {
    final MotionController controller;

    public CheckAlertTimeoutTask(MotionController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            this.controller.detector.analyzer.checkAlertTimeout();
        }

    }
}
