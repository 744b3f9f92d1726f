package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

final class ActivityEventFlow$16
    implements android.view.View.OnClickListener {

    ActivityEventFlow$16(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onClick(View view) {
        // Logs the restricted-event popup before the dialog is shown.
        Analytics.logPopupView("device_dtls_restricted_event_p");
        
        // The callback opens the upgrade screen only when the dialog reports result 0.
        flow.showDialogWithListener(AppUtils.getStringOrEmpty(flow, R.string.upgrade_to_view), 
        		AppUtils.getStringOrEmpty(flow, R.string.upgrade_view_this_event), 1, new ActivityEventFlow$16$1(this));
    }

    final ActivityEventFlow flow;
}
