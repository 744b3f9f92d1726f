/*
 * Switches the stream activity to its offline look: it sets the device_offline status, hides the
 * loading bar, shows the still image, and then refreshes the rest of the UI.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

final class OfflineStatusRunnable implements Runnable {
    final ActivityCoverFlowStream stream;

    OfflineStatusRunnable(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void run() {
        this.stream.setStatus("device_offline");
        this.stream.loadingBar.setVisibility(View.GONE);
        this.stream.stillImage.setVisibility(View.VISIBLE);
        this.stream.refreshUi();
    }
}
