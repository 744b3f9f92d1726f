package com.pelvilor.manythingrecorder.Activities;

import android.view.MotionEvent;
import android.view.View;

final class ActivityCamera$3 implements View.OnTouchListener {
    final ActivityCamera outer;

    ActivityCamera$3(ActivityCamera outerClass) {
        outer = outerClass;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dim the back button while it is touched
        outer.backButton.setImageAlpha(100);
        // Returning false leaves the touch unconsumed, so the back button's click listener still
        // fires.
        return false;
    }
}
