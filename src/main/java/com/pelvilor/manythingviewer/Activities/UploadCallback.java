/*
 * Upload callback for talkback audio. On start it posts a no-op to the UI thread. On a result,
 * whether success or failure, it clears talkInProgress and posts ShowTalkReadyRunnable to reset
 * the talk button.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingrecorder.support.LoginTasks;

final class UploadCallback implements LoginTasks.LoginCallback {
    final UploadThread thread;

    UploadCallback(UploadThread uploadThread) {
        this.thread = uploadThread;
    }

    @Override
    public final void onStart() {
        this.thread.recordCallback.stream.runOnUiThread(new NoOpRunnable(this));
    }

    @Override
    public final void onResult(boolean success) {
        this.thread.recordCallback.stream.talkInProgress = false;
        this.thread.recordCallback.stream.runOnUiThread(new ShowTalkReadyRunnable(this));
    }
}
