package com.pelvilor.manythingviewer.Activities;

import android.view.View;
import android.view.animation.Animation;

final class ActivityEventFlow$20
    implements Animation.AnimationListener {

    ActivityEventFlow$20(ActivityEventFlow eventflow, View view1) {
        flow = eventflow;
        view = view1;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Removal is posted so the view is not taken out inside its own animation callback;
        // finishTransition runs only after removal.
        flow.contentContainer.postDelayed(new Runnable() {
            @Override
            public final void run() {
                flow.contentContainer.removeView(view);
                ActivityEventFlow.finishTransition(flow);
            }
        }, 1L);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    final ActivityEventFlow flow;
    final View view;
}
