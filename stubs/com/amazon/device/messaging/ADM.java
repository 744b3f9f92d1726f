// Stand-in for Amazon Device Messaging's ADM (the ADM jar is not on Maven Central; there is no
// ADM service here): messaging is supported only on Amazon-made devices. startRegister makes a
// registration id, keeps it in this app's "com.amazon.device.messaging" preferences and delivers
// it to the app's ADMMessageReceiver as a REGISTRATION broadcast, as the ADM service would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    /**
     * Null until a registration has been delivered.
     */
    public String getRegistrationId() {
        return store().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        Intent result = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (isSupported()) {
            String id = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
            store().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
            result.putExtra(EXTRA_REGISTRATION_ID, id);
        } else {
            result.putExtra(EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
        }
        context.sendBroadcast(result);
    }
}
