/*
 * Handles a pull to refresh unless a refresh is already marked running through deleteEnabled. It
 * clears the current group's entries and clips, resets paging, starts a RefreshTask with false,
 * and clears the calendar selection.
 */
package com.pelvilor.manythingviewer.Activities;

import android.support.v4.widget.SwipeRefreshLayout;

final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ActivityCoverFlowStream stream;

    SwipeRefreshListener(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onRefresh() {
        if (!this.stream.deleteEnabled) {
            ActivityCoverFlowStream.getCurrentGroup().entries = null;
            ActivityCoverFlowStream.getCurrentGroup().clearClips();
            this.stream.resetPaging();
            this.stream.new RefreshTask(false).execute(new String[0]);
            this.stream.clearCalendarSelection();
        }
    }
}
