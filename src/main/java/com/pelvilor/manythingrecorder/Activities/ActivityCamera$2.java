package com.pelvilor.manythingrecorder.Activities;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

final class ActivityCamera$2 implements View.OnClickListener {
    final ActivityCamera outer;

    ActivityCamera$2(ActivityCamera outerClass) {
        outer = outerClass;
    }

    /**
     * The settings touch listener dims the button to alpha 100 and never restores it, so this
     * click restores 255 before opening settings with position -1 and menuScreen 0.
     */
    @Override
    public void onClick(View v) {
        // Log that the settings button was clicked
        Analytics.logButtonClick("camera_settings_b");
        // Update the stream title
        AppUtils.updateStreamTitle("settings_button", outer.getRecorder(), false);
        // Restore the full button alpha that the touch listener lowered
        outer.settingsButton.setImageAlpha(255);
        // Create a new intent to take the user to the settings screen
        outer.startActivity(new Intent(outer, ActivitySettingsNew.class).putExtra("position", -1).putExtra("menuScreen", 0));
        // Play our custom transition animation
        outer.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
