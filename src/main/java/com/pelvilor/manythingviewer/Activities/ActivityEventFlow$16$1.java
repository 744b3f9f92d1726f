package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

final class ActivityEventFlow$16$1
    implements MessageDialog.DismissCallback {
    ActivityEventFlow$16$1(ActivityEventFlow$16 _pcls16) {
        parent = _pcls16;
    }

    @Override
    public final void onResult(int i) {
        // Only result 0 opens the upgrade screen; any other result just closes the dialog.
        if (i == 0) {
            // Installer accounts go to the account screen, all others to the plan screen.
            Intent intent = new Intent(parent.flow, AppUtils.isAccountInstaller() ? ActivityAccount.class : ActivityMyPlan.class);
            Bundle bundle = new Bundle();
            // Ids and times travel as decimal strings, e.g. 1500000000000L becomes
            // "1500000000000".
            bundle.putString("EventStartTime", Long.toString(ActivityEventFlow.getCurrentItem().startTime));
            bundle.putString("AlertId", Long.toString(ActivityEventFlow.getCurrentItem().alertId));
            bundle.putString("UpgradeReason", "alert_expired");
            intent.putExtras(bundle);
            parent.flow.startActivity(intent);
            parent.flow.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    final ActivityEventFlow$16 parent;
}
