// Stand-in for the Facebook SDK's AppEventsLogger: app activations are counted here instead of
// being sent to Facebook's app-events service.
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    private static int activations;
    private static long lastActivation;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context) {
        FacebookSdk.sdkInitialize(context);
        activations++;
        lastActivation = System.currentTimeMillis();
    }
}
