/*
 * Saves the repeat switch as a device setting. Nothing happens while the current group is
 * connected. An offline device gets a camera-offline dialog and the switch is flipped back.
 * Otherwise, if a DeviceSettingsSync exists, PlaySoundOnAlert and LastSetBy are written to its
 * editor, committed, and sent.
 */
package com.pelvilor.manythingviewer.Activities;

import android.widget.CompoundButton;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.R;

final class RepeatSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final ActivityCoverFlowStream stream;

    RepeatSwitchListener(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Analytics.logButtonClick("device_dtls_repeat_talk_b");
        if (!ActivityCoverFlowStream.getCurrentGroup().connected) {
            if (ActivityCoverFlowStream.getCurrentGroup().status == Device.Status.OFFLINE) {
                this.stream.showDialog(this.stream.getResources().getString(R.string.camera_offline), this.stream.getResources().getString(R.string.camera_offline_ensure_power), 10);
                this.stream.repeatSwitch.toggle();
            } else if (this.stream.deviceSettingsSync != null) {
                this.stream.deviceSettingsSync.getEditor().putBoolean("PlaySoundOnAlert", isChecked);
                this.stream.deviceSettingsSync.getEditor().putString("LastSetBy", this.stream.deviceSettingsSync.getCurrentUser());
                this.stream.deviceSettingsSync.getEditor().commit();
                // Only the keys named here are sent, so each must match a key just put into the
                // editor for the device to get the committed value.
                this.stream.deviceSettingsSync.sendSettings(new String[]{"PlaySoundOnAlert", "LastSetBy"});
            }
        }
    }
}
