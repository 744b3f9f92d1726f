/*
 * Sizes and sensitivity thresholds for motion detection, which MotionDetector implements so it can
 * use them unqualified.
 */
package com.pelvilor.manythingrecorder.motion;

import com.pelvilor.manythingrecorder.support.ThumbnailGenerator;

/**
  *
  * Constants for motion detection.
  *
 */
public interface MotionConstants {

    int defaultWidth = ThumbnailGenerator.getThumbWidth();
    int defaultHeight= ThumbnailGenerator.getThumbHeight();

    /**
     * Eleven ascending thresholds, which MotionDetector indexes with motionSensitivity, so valid
     * sensitivities run from 0 to 10.
     */
    static final int[] sensitivityLevels = new int[] {
        0,
        6,
        8,
        11,
        14,
        17,
        20,
        26,
        46,
        68,
        100
    };
}
