/*
 * Receives the result of the settings request started by DeviceStatusClickListener. An
 * unrestricted mode opens the settings screen with menuScreen 0. In either case the group's
 * selected flag is cleared so that a later click can start a new request. Settings-change notices
 * are ignored.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;

import com.pelvilor.manythingviewer.Classes.CameraController;

final class SettingsPromptListener implements CameraController.CameraStatusListener {
    final DeviceStatusClickListener listener;

    SettingsPromptListener(DeviceStatusClickListener deviceStatusClickListener) {
        this.listener = deviceStatusClickListener;
    }

    @Override
    public final void onModeChanged(boolean restricted) {
        if (!restricted) {
            this.listener.stream.startActivity(new Intent(this.listener.stream, ActivitySettingsNew.class).putExtra("menuScreen", 0));
        }
        ActivityCoverFlowStream.getCurrentGroup().selected = false;
    }

    @Override
    public final void onSettingsChanged() {
    }
}
