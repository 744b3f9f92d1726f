package com.pelvilor.manythingviewer.Activities;

/**
 * Puts the screen into its offline state. It touches views, so it must run on the UI thread.
 */
final class OfflineStatusRunnable implements Runnable {
    final ActivityCoverFlowStream stream;

    OfflineStatusRunnable(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void run() {
        this.stream.setStatus("device_offline");
        this.stream.loadingBar.setVisibility(8);
        this.stream.stillImage.setVisibility(0);
        this.stream.refreshUi();
    }
}
