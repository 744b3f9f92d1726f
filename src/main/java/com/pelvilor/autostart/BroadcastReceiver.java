package com.pelvilor.autostart;

import android.content.Context;
import android.content.Intent;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;

/**
 * Starts the main activity after a device boot or an app update, if auto start is enabled.
 */
public class BroadcastReceiver extends android.content.BroadcastReceiver {

    private static final String TAG = BroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When auto_start was never set, it reads as false and no broadcast starts anything.
        if (DeviceSettingsSync.getSharedPreferences().getBoolean("auto_start", false)) {
            // Boot and package replacement are handled the same way. Every other action is
            // ignored.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                startMainActivity(context);
            } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)){
                startMainActivity(context);
            }
        }

    }

    private static void startMainActivity(Context context) {
        Intent mainActivityIntent = new Intent(context, ActivityMainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK clears
        // any existing task before the main activity starts.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainActivityIntent);
    }

    public static void setAutoStartEnabled(boolean state ) {
        // commit writes synchronously, so the value is stored before this method returns.
        DeviceSettingsSync.getSharedPreferences().edit().putBoolean("auto_start", state).commit();
    }

    public static boolean isAutoStartEnabled() {
        return DeviceSettingsSync.getSharedPreferences().getBoolean("auto_start",false);
    }

    /**
     * Clears the flag that marks a restart made by the auto restart watchdog.
     */
    public static void clearAutoRestartFlag() {
        DeviceSettingsSync.getSharedPreferences().edit().putBoolean("auto_restart_in_progress",false).commit();
    }

    public static boolean isAutoRestartInProgress() {
        return DeviceSettingsSync.getSharedPreferences().getBoolean("auto_restart_in_progress",false);
    }
}
