/*
 * Receives setup progress as a fraction and messages as keys or localized text.
 */
package com.pelvilor.manythingrecorder.setup;

public interface ProgressListener {

    /**
     * SetupFlow passes 0.95 when finishing and negative values (-1 or -1.1) on failure.
     */
    void onProgress(float value);
    void onMessage(String key);
}
