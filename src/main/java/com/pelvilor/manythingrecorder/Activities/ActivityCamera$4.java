package com.pelvilor.manythingrecorder.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.utils.AppUtils;

final class ActivityCamera$4 implements View.OnClickListener {
    final ActivityCamera outer;

    ActivityCamera$4(ActivityCamera outerClass) {
        outer = outerClass;
    }

    /**
     * Logging and the title update run before onBackPressed, which may finish the activity.
     */
    @Override
    public void onClick(View v) {
        // Log that the back button was clicked
        Analytics.logButtonClick("camera_back_b");
        // Update the stream title
        AppUtils.updateStreamTitle("menu_button", outer.getRecorder(), false);
        // Close the current activity
        outer.onBackPressed();
    }
}
