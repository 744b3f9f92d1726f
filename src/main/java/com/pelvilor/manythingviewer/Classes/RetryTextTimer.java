/*
 * Thread that waits ten seconds and then, if the dialog is still visible, sets the text view to
 * the still-trying string on the UI thread. If it is interrupted while waiting, it ends without
 * changing the text.
 */
package com.pelvilor.manythingviewer.Classes;

import android.app.Activity;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

public class RetryTextTimer extends Thread {

    private static final String TAG = RetryTextTimer.class.getSimpleName();
    private final MessageDialog dialog;
    private final TextView textView;
    private final Activity activity;

    public RetryTextTimer(MessageDialog dialog, Activity activity, TextView textView) {
        this.dialog = dialog;
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void run() {
        try {
            sleep(10000);
            // Visibility is checked once, right after the wait; a dialog closed later still gets
            // the new text.
            if (dialog != null && dialog.isVisible()) {
                // The TextView may only be changed from the UI thread, so the update is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(R.string.still_trying);
                    }
                });
            }
        }
        catch (InterruptedException e) {
            e.getMessage();
        }
    }
}
