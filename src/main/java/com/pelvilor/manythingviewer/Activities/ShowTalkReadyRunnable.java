/*
 * Restores the talk button when an upload finishes: it hides the progress bar, shows the mic text,
 * gives the button the green background, and resets the instruction text. It reaches the activity
 * through UploadCallback, UploadThread and TalkRecordCallback, and it must run on the UI thread.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

final class ShowTalkReadyRunnable implements Runnable {
    final UploadCallback callback;

    ShowTalkReadyRunnable(UploadCallback uploadCallback) {
        this.callback = uploadCallback;
    }

    @Override
    public final void run() {
        this.callback.thread.recordCallback.stream.talkButtonProgressBar.setVisibility(View.GONE);
        this.callback.thread.recordCallback.stream.micButtonText.setVisibility(View.VISIBLE);
        this.callback.thread.recordCallback.stream.micButton.setBackgroundResource(R.drawable.pelvilor_button_green);
        this.callback.thread.recordCallback.stream.pressButtonText.setText(AppUtils.getStringOrEmpty(this.callback.thread.recordCallback.stream, R.string.press_hold_up_close));
    }
}
