package com.pelvilor.manythingrecorder.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.utils.AppUtils;

/**
 * Red button handler: logs, updates the stream title, then starts recording with state 0 when no
 * session is active or pauses with state 1 otherwise.
 */
final class ActivityCamera$19 implements View.OnClickListener {
    final ActivityCamera outer;

    ActivityCamera$19(ActivityCamera outerClass) { outer = outerClass; }

    @Override
    public void onClick(View v) {
        // Log that the red button was clicked
        Analytics.logButtonClick("camera_red_b");
        // Update the stream title
        AppUtils.updateStreamTitle("red_button", outer.getRecorder(), false);
        // Toggle the recording state, call start if not recording or pause if recording
        if (!ActivityCamera.sessionActive) {
            outer.setRecordingState(0);
        } else if (ActivityCamera.sessionActive) {
            outer.setRecordingState(1);
        }
    }
}
