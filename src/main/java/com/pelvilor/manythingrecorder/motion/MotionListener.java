package com.pelvilor.manythingrecorder.motion;

/**
 * onMotionStart is driven by the analyzer's onAlert, and onMotionEnd by onTrigger.
 */
public interface MotionListener {

    /**
      * Notify the listening service that motion has started.
      */
    public void onMotionStart(long startTime);

    /**
      * Notify the listening service that motion has ended.
     */
    public void onMotionEnd();
}
