package com.pelvilor.manythingrecorder.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.utils.AppUtils;

import net.ixvaza.streaming.camera.g;

final class ActivityCamera$20 implements View.OnClickListener {
    final ActivityCamera outer;

    ActivityCamera$20(ActivityCamera outerClass) { outer = outerClass; }

    /**
     * FrontFacingCamera is flipped and saved only while the stream flag is off, yet
     * onPreferencesChanged is always called. LastSetBy records the account label, and commit
     * writes both keys before applyCameraSettings runs.
     */
    @Override
    public void onClick(View v) {
        // Log that the switch camera button was clicked
        Analytics.logButtonClick("camera_switch_camera_b");
        // Switch only while the stream flag is off
        if (!g.T) {
            // Check to see if the camera is currently front facing
            if (AppUtils.getBooleanPreference("FrontFacingCamera", outer.prefs)) {
                // Switch to the back camera
                outer.prefsEditor.putBoolean("FrontFacingCamera", false);
            } else {
                // Switch to the front camera
                outer.prefsEditor.putBoolean("FrontFacingCamera", true);
            }
            // Set the last set preference
            outer.prefsEditor.putString("LastSetBy", outer.accountInfo.getLabel());
            // Save the changes via a commit
            outer.prefsEditor.commit();
            // Apply the settings
            outer.applyCameraSettings();
            // Update the stream title
            AppUtils.updateStreamTitle("switch_camera_button", outer.getRecorder(), false);
        }
        // Pass on the changed preference keys
        outer.onPreferencesChanged(new String[]{"FrontFacingCamera", "LastSetBy"});
    }
}
