/*
 * Counts how many device accounts in a list have one particular boolean flag set; each static
 * method scans the whole list once and reads a different flag. An empty list gives 0, and a null
 * list throws NullPointerException from the loop.
 */
package com.pelvilor.manythingrecorder.account;

import com.pelvilor.manythingviewer.Activities.BaseActivity;

import java.util.ArrayList;

public class DeviceCounter {
    private static final String tag = DeviceCounter.class.getSimpleName();
    public final BaseActivity activity;
    public int count;

    public DeviceCounter(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Counts devices with useHttps set, which MdnsDiscovery sets on every account it resolves.
     */
    public static int countDiscovered(ArrayList<DeviceAccount> devices) {
        int count = 0;
        for (DeviceAccount device : devices) {
            if (device.useHttps) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts devices with isRecording set, which parseResponse fills from the server's "supported"
     * field.
     */
    public static int countSupported(ArrayList<DeviceAccount> devices) {
        int count = 0;
        for (DeviceAccount device : devices) {
            if (device.isRecording) {
                count++;
            }
        }
        return count;
    }

    public static int countActive(ArrayList<DeviceAccount> devices) {
        int count = 0;
        for (DeviceAccount device : devices) {
            if (device.useSsl) {
                count++;
            }
        }
        return count;
    }

    public static int countInstalled(ArrayList<DeviceAccount> devices) {
        int count = 0;
        for (DeviceAccount device : devices) {
            if (device.isRegistered) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts devices with isOnline set, which parseResponse sets for each device matched in a
     * server reply.
     */
    public static int countResponded(ArrayList<DeviceAccount> devices) {
        int count = 0;
        for (DeviceAccount device : devices) {
            if (device.isOnline) {
                count++;
            }
        }
        return count;
    }
}
