/*
 * Handles the camera-limit dialog's dismissal by opening an upgrade screen.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Intent;
import android.os.Bundle;

import com.pelvilor.manythingviewer.Activities.ActivityAccount;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.utils.AppUtils;

final class CameraLimitDismissCallback implements MessageDialog.DismissCallback {
    final CameraController.CameraLimitHandler handler;

    CameraLimitDismissCallback(CameraController.CameraLimitHandler caller) {
        this.handler = caller;
    }

    @Override
    public final void onResult(int buttonPushed) {
        // Only button 0 acts. It opens ActivityAccount for account installers and ActivityMyPlan
        // otherwise, and passes camera_limit_reached_remote as the UpgradeReason extra. Other
        // buttons just close the dialog.
        if (buttonPushed == 0) {
            Class<?> upgradeActivity = AppUtils.isAccountInstaller() ? ActivityAccount.class : ActivityMyPlan.class;
            Intent upgrade = new Intent(this.handler.controller.context, upgradeActivity);
            Bundle extras = new Bundle();
            extras.putString("UpgradeReason", "camera_limit_reached_remote");
            upgrade.putExtras(extras);
            this.handler.controller.context.startActivity(upgrade);
        }
    }
}
