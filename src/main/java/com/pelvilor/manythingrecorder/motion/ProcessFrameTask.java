/*
 * Runnable that hands one bitmap to the current detector and asks its analyzer to process it, and
 * is skipped when there is no detector.
 */
package com.pelvilor.manythingrecorder.motion;

import android.graphics.Bitmap;

import com.pelvilor.utils.DebugLog;

public final class ProcessFrameTask implements Runnable {
    final MotionController controller;
    final Bitmap bitmap;

    public ProcessFrameTask(MotionController controller, Bitmap bitmap) {
        this.controller = controller;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        if(this.controller.detector != null) {
            MotionDetector motionDetector = this.controller.detector;
            Bitmap frame = this.bitmap;
            if(motionDetector.debugEnabled) {
                DebugLog.trace();
            }

            // The frame is stored before processFrame is called, because computeCellLevels samples
            // detector.frame instead of taking the bitmap as an argument.
            motionDetector.frame = frame;
            com.pelvilor.manythingrecorder.motion2.MotionDetector analyzer = motionDetector.analyzer;
            analyzer.processFrame();
        }

    }
}
