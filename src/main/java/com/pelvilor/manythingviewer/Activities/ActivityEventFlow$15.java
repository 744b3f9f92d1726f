package com.pelvilor.manythingviewer.Activities;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
import com.pelvilor.manythingviewer.R;

final class ActivityEventFlow$15
    implements android.view.View.OnClickListener {

    ActivityEventFlow$15(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onClick(View view) {
        // A null parent is passed because the layout goes into the popup window, not into the
        // activity's views.
        BubbleLayout bubbleLayout = (BubbleLayout)LayoutInflater.from(flow).inflate(R.layout.custom_information_sharing_popup, null);
        PopupWindow popupWindow = BubblePopupHelper.create(flow, bubbleLayout);
        flow.dummyField = (TextView)bubbleLayout.findViewById(R.id.infoText);
        flow.dummyField.setTypeface(flow.museoSans300);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        // The overlay shown here is hidden again by the dismiss listener, so these two must stay
        // paired.
        flow.transparentOverlay.setVisibility(View.VISIBLE);
        popupWindow.setOnDismissListener(new ActivityEventFlow$15$1(this));
    }

    final ActivityEventFlow flow;
}
