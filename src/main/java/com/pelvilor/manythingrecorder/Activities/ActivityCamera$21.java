package com.pelvilor.manythingrecorder.Activities;

import android.view.MotionEvent;
import android.view.View;

final class ActivityCamera$21 implements View.OnTouchListener {
    final ActivityCamera  outer;

    ActivityCamera$21(ActivityCamera outerClass) { outer = outerClass; }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dim the settings button while it is touched
        outer.settingsButton.setImageAlpha(100);

        // Returning false leaves the touch unconsumed, so the click listener still fires and
        // restores the alpha.
        return false;
    }
}
