/*
 * Registered by BaseActivity.onResume for connectivity-change broadcasts; each broadcast calls
 * refreshConnectionState on the activity it was created for.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {

    final BaseActivity activity;
    ConnectivityReceiver(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.refreshConnectionState();
    }
}
