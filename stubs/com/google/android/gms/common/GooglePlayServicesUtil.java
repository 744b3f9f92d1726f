// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base, not on Maven
// Central): the static availability checks, answered by GoogleApiAvailability.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * True when the error code says Google Play services is being updated (18).
     */
    public static boolean isPlayServicesPossiblyUpdating(Context context, int errorCode) {
        return errorCode == 18;
    }
}
