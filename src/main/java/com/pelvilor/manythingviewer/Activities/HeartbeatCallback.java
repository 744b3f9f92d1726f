/*
 * Tick listener for the PeriodicWorker started in BaseActivity.onResume: each tick re-checks
 * connectivity through the activity, then commits the current time in milliseconds to the
 * "HearthBeat" preference.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PeriodicWorker;

final class HeartbeatCallback implements PeriodicWorker.TickListener {
    final BaseActivity activity;

    HeartbeatCallback(BaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onTick() {
        activity.refreshConnectionState();
        AccountManager.instance.prefs.edit().putLong("HearthBeat", System.currentTimeMillis()).commit();
    }
}
