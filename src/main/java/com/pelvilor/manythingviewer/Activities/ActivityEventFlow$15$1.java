package com.pelvilor.manythingviewer.Activities;

import android.widget.PopupWindow;

final class ActivityEventFlow$15$1 implements PopupWindow.OnDismissListener {
    ActivityEventFlow$15$1(ActivityEventFlow$15 _pcls15) {
        parent = _pcls15;
    }

    @Override
    public final void onDismiss() {
        // Hides the overlay only if it is still visible (0 is View.VISIBLE, 8 is View.GONE).
        if (parent.flow.transparentOverlay.getVisibility() == 0)
            parent.flow.transparentOverlay.setVisibility(8);
    }

    final ActivityEventFlow$15 parent;
}
