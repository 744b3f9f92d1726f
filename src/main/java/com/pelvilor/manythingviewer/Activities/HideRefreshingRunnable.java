/*
 * Ends a list refresh on the UI thread. It stops the swipe spinner, shows the list, updates the
 * hint from the current group's clips, and clears deleteEnabled. ShowRefreshingRunnable sets that
 * flag at the start of a refresh, and SwipeRefreshListener ignores pulls while it is true. Null
 * views are skipped, and exceptions are caught.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

final class HideRefreshingRunnable implements Runnable {
    final ActivityCoverFlowStream stream;

    HideRefreshingRunnable(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void run() {
        String str;
        StringBuilder append;
        int color;
        try {
            if (this.stream.swipeContainer != null) {
                this.stream.swipeContainer.setRefreshing(false);
            }
            if (this.stream.listView != null) {
                this.stream.listView.setVisibility(View.VISIBLE);
            }
            // When the clips list is null, the hint stays unchanged. When clips are present,
            // setHintState gets 8. When the list is empty, it gets 0, but only in events mode and
            // only when the device isn't offline.
            if (ActivityCoverFlowStream.getCurrentGroup().clips != null) {
                if (((ArrayList) ActivityCoverFlowStream.getCurrentGroup().clips).size() > 0) {
                    ActivityCoverFlowStream activityCoverFlowStream = this.stream;
                    int i = 8;
                    // -1 is white, -7829368 is gray
                    if (AppUtils.isAccountInstaller()) {
                        color = -1;
                    } else {
                        color = -7829368;
                    }
                    activityCoverFlowStream.setHintState(i, color);
                } else if (this.stream.viewMode == 0 && ActivityCoverFlowStream.getCurrentGroup().status != Device.Status.OFFLINE) {
                    ActivityCoverFlowStream activityCoverFlowStream2 = this.stream;
                    int i2 = 0;
                    if (AppUtils.isAccountInstaller()) {
                        color = -1;
                    } else {
                        color = -7829368;
                    }
                    activityCoverFlowStream2.setHintState(i2, color);
                }
            }
            // This is reached only when nothing above throws; after an exception the flag stays
            // true and pulls to refresh are still ignored.
            this.stream.deleteEnabled = false;
        } catch (Exception e) {
            str = ActivityCoverFlowStream.TAG7;
            append = new StringBuilder("failed to change UI: ").append(e.toString());
        }
    }
}
