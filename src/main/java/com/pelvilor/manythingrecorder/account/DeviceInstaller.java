/*
 * Holds one DeviceAccount together with an activity and a Callback that can report either a device
 * or a raw JSON response; onComplete and onMessage have empty bodies here.
 */
package com.pelvilor.manythingrecorder.account;

import com.pelvilor.manythingviewer.Activities.BaseActivity;

import org.json.JSONObject;

public class DeviceInstaller {
    public final Callback callback;
    public final BaseActivity activity;
    public final DeviceAccount device;

    public DeviceInstaller(final BaseActivity activity,
                           final DeviceAccount device,
                           final Callback callback) {
        this.device = device;
        this.activity = activity;
        this.callback = callback;
    }

    public void onComplete() {
    }

    public void onMessage(final String message) {
    }

    /**
     * Nulls the four install fields on the shared DeviceAccount in place, so every holder of that
     * same object sees them cleared.
     */
    public void clearTransientFields() {
        this.device.installId = null;
        this.device.installSerial = null;
        this.device.installLocation = null;
        this.device.installUrl = null;
    }

    public interface Callback {
        void onDeviceResult(DeviceAccount device);

        void onResponse(JSONObject response);
    }
}
