package com.pelvilor.manythingrecorder.Activities;

import com.pelvilor.autostart.BroadcastReceiver;
import com.pelvilor.manythingviewer.Classes.MessageDialog;

import net.ixvaza.streaming.camera.g;

final class ActivityCamera$12 implements MessageDialog.DismissCallback {
    final ActivityCamera outer;

    ActivityCamera$12(ActivityCamera outerClass) {
        outer = outerClass;
    }

    @Override
    public void onResult(int which) {
        // Only a result of 1 disables auto start, pauses recording with state 1 and logs the
        // close; any other result changes nothing.
        if(which == 1) {
            // Turn off auto start
            BroadcastReceiver.setAutoStartEnabled(false);
            // Pause the camera session
            outer.setRecordingState(1);
            // Record why the application closed
            g.d("Application closed by user interaction.");
        }
    }
}
