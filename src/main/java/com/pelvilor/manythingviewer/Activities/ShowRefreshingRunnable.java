/*
 * Starts a list refresh on the UI, but only when the swipe container exists. It sets deleteEnabled
 * so that SwipeRefreshListener ignores further pulls, passes 8 and a color to setHintState, and
 * shows the list. Unless silent, it also shows the refresh spinner. HideRefreshingRunnable
 * reverses these steps, and exceptions are caught.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.utils.AppUtils;

final class ShowRefreshingRunnable implements Runnable {
    final boolean silent;
    final ActivityCoverFlowStream stream;

    ShowRefreshingRunnable(ActivityCoverFlowStream activityCoverFlowStream, boolean z) {
        this.stream = activityCoverFlowStream;
        this.silent = z;
    }

    @Override
    public final void run() {
        try {
            if (this.stream.swipeContainer != null) {
                String str = ActivityCoverFlowStream.TAG7;
                this.stream.deleteEnabled = true;
                // -1 is white, -7829368 is gray
                this.stream.setHintState(8, AppUtils.isAccountInstaller() ? -1 : -7829368);
                if (this.stream.listView != null) {
                    this.stream.listView.setVisibility(View.VISIBLE);
                }
                if (!this.silent) {
                    this.stream.swipeContainer.setRefreshing(true);
                }
            }
        } catch (Exception e) {
            String str2 = ActivityCoverFlowStream.TAG7;
            new StringBuilder("Failed to change UI: ").append(e.toString());
        }
    }
}
