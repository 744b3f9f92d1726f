package com.pelvilor.manythingrecorder.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.utils.AppUtils;

/**
 * Battery broadcast receiver; power, status and metadata are reported only when they differ from
 * the last stored values.
 */
final class ActivityCamera$15 extends BroadcastReceiver {
    final ActivityCamera outer;

    ActivityCamera$15(ActivityCamera outerClass) { outer = outerClass; }

    /**
     * Any plugged value other than 0, including the -1 default for a missing extra, is treated as
     * mains power.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Read the plugged state (-1 when missing), the level and the health
        ActivityCamera.swapState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // A missing level reads as 0, which gives status none and, when unplugged, counts as low
        // battery.
        ActivityCamera.reserved3 = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // A missing health reads as -1, so no overheating event is sent.
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

        // Record the power source
        if (ActivityCamera.swapState == 0) {
            // Mark the power source as unplugged
            UserSession.instance.powerSource = "unplugged";
            // Check to see if the last event tag matches the current tag
            if (!ActivityCamera.lastEventTag.equals(UserSession.instance.powerSource)) {
                // Report the disconnect event
                AppUtils.notifyPowerEvent("unplugged", outer.getRecorder());
                // Remember the reported power source
                ActivityCamera.lastEventTag = UserSession.instance.powerSource;
            }
        } else {
            // Mark the power source as mains based
            UserSession.instance.powerSource = "mains";
            // Check to see if the last event tag matches the current tag
            if (!ActivityCamera.lastEventTag.equals(UserSession.instance.powerSource)) {
                // Report the connected event
                AppUtils.notifyPowerEvent("mains", outer.getRecorder());
                // Remember the reported power source
                ActivityCamera.lastEventTag = UserSession.instance.powerSource;
            }
        }
        // Set battery level
        UserSession.instance.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / 100.00;
        // Check if the battery is low
        if (ActivityCamera.reserved3 <= 25 && ActivityCamera.swapState == 0) {
            // Set the low battery switch to true
            outer.lowBattery = true;
        } else {
            // Unset the low battery switch
            outer.lowBattery = false;
        }
        // Declare a status string
        String status = "none";
        // Determine the status string as a factor of the battery level
        if (ActivityCamera.reserved3 > 0) {
            // The assignments inside these conditions set the fallback status and the level checks
            // alone decide it: 0 gives none, 1 to 5 critical, 6 to 25 low, above 25 ok.
            if ((status = "critical") != "none" && ActivityCamera.reserved3 > 5) {
                if ((status = "low") != "critical" && ActivityCamera.reserved3 > 25) {
                    status = "ok";
                }
            }
        }
        // Check to see if the battery is overheating
        if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            // Check to see if the last event was logged 15+ minutes ago
            if (AppUtils.hasElapsed(900000L, ActivityCamera.lastEventTime)) {
                // Report the overheating event
                AppUtils.notifyBatteryEvent("battery_overheating", outer.getRecorder());
                // Update the last logging time for overheating battery events
                ActivityCamera.lastEventTime = System.currentTimeMillis();
            }
        }
        // Check to see if the status matches the last status message
        if (!ActivityCamera.statusText.equals(status)) {
            // Report the new battery status
            AppUtils.notifyBatteryEvent(status, outer.getRecorder());
            // Update the last status text
            ActivityCamera.statusText = status;
        }
        // Check to see if the level changed, or if the power source changed
        if (ActivityCamera.reserved3 != ActivityCamera.reserved4 || ActivityCamera.lastIntervalSeconds != ActivityCamera.swapState) {
            // Update the last known battery level and power source
            ActivityCamera.reserved4 = ActivityCamera.reserved3;
            // Metadata is saved only on a change, e.g. level 50 to 49 or unplugged to plugged.
            ActivityCamera.lastIntervalSeconds = ActivityCamera.swapState;
            // Update the metadata queue
            outer.getRecorder().saveMetadata();
        }
    }
}
