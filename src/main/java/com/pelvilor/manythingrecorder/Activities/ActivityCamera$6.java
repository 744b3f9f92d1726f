package com.pelvilor.manythingrecorder.Activities;

import net.ixvaza.streaming.g.a;

// Forwards upload callback events to the activity
public final class ActivityCamera$6 implements a.b {
    final ActivityCamera  activity;

    public ActivityCamera$6(ActivityCamera parent) {
        activity = parent;
    }

    @Override
    public void a() {
        // When the upload starts, notify the activity
        activity.onUploadStarted();
    }

    /**
     * Mirrors the inline callback in ActivityCamera$5, so queued uploads finish the same way:
     * notify, stamp lastUploadTime, then showEncodingException.
     */
    @Override
    public void b() {
        // When the upload completes, notify the activity
        activity.onUploadFinished();
        // Update the last upload time
        activity.lastUploadTime = System.currentTimeMillis();
        activity.showEncodingException();
    }
}
