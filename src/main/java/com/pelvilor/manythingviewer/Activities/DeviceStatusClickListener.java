/*
 * Handles a click on the device status area of the stream activity. If the current group is
 * connected, the settings screen opens straight away with menuScreen 0. Otherwise, when the group
 * isn't already selected, an offline, loading or unknown status shows a device-offline dialog. Any
 * other status marks the group selected and requests its settings through DeviceSettingsSync, and
 * SettingsPromptListener receives the result.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

final class DeviceStatusClickListener implements View.OnClickListener {
    final ActivityCoverFlowStream stream;

    DeviceStatusClickListener(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onClick(View v) {
        if (ActivityCoverFlowStream.getCurrentGroup().connected) {
            this.stream.startActivity(new Intent(this.stream, ActivitySettingsNew.class).putExtra("menuScreen", 0));
        } else if (!ActivityCoverFlowStream.getCurrentGroup().selected) {
            if (ActivityCoverFlowStream.getCurrentGroup().status == Device.Status.OFFLINE || ActivityCoverFlowStream.getCurrentGroup().status == Device.Status.LOADING || ActivityCoverFlowStream.getCurrentGroup().status == Device.Status.UNKNOWN) {
                ActivityCoverFlowStream.getCurrentGroup().selected = false;
                this.stream.showDialog(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.device_offline), AppUtils.getStringOrEmpty(this.stream, R.string.device_offline), 4);
                return;
            }
            // Set before the request so that further clicks while it is pending fail the selected
            // check above; SettingsPromptListener clears it again once the mode is known.
            ActivityCoverFlowStream.getCurrentGroup().selected = true;
            new DeviceSettingsSync(ActivityCoverFlowStream.getCurrentGroup(), this.stream, new SettingsPromptListener(this)).requestSettings(true);
        }
    }
}
