/*
 * Runnable posted to the UI thread when an upload starts; its run does nothing.
 */
package com.pelvilor.manythingviewer.Activities;

final class NoOpRunnable implements Runnable {
    final UploadCallback callback;

    NoOpRunnable(UploadCallback uploadCallback) {
        this.callback = uploadCallback;
    }

    @Override
    public final void run() {
    }
}
