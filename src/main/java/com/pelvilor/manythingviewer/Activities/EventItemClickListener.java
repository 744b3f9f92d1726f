/*
 * Opens the detail flow for a tapped list row, choosing by the stream activity's viewMode. Mode 0
 * treats the list as the current device's clips and opens ActivityEventFlow. Mode 1 treats it as
 * the device's entries and opens ActivityPublicClipFlow. In both modes the tapped item is stored
 * in static selection fields of ActivityCoverFlowStream before the next activity starts, and the
 * position is kept in pendingScrollPosition or pageOffset.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

final class EventItemClickListener implements AdapterView.OnItemClickListener {
    final ActivityCoverFlowStream stream;

    EventItemClickListener(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.stream.viewMode == 0) {
            Analytics.logButtonClick("device_dtls_event_cell_b");
            try {
                // The list position indexes the device's clips list directly, so the adapter's
                // rows must be in the same order as that list.
                ActivityCoverFlowStream.setSelectedEvent((Clip) ((ArrayList) ActivityCoverFlowStream.getDevice().clips).get(position));
                // A hidden event opens the flow with the string extra RestrictedEvent set to
                // "true" and a slide transition, and it doesn't save the position.
                if (AppUtils.isEventHidden((ArrayList) ActivityCoverFlowStream.getDevice().clips, ActivityCoverFlowStream.getSelectedEvent())) {
                    Intent i = new Intent(this.stream, ActivityEventFlow.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("RestrictedEvent", "true");
                    i.putExtras(bundle);
                    this.stream.startActivity(i);
                    this.stream.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    this.stream.pendingScrollPosition = position;
                    this.stream.startActivity(new Intent(this.stream, ActivityEventFlow.class));
                }
            } catch (Exception e) {
                String str = ActivityCoverFlowStream.TAG;
                new StringBuilder("Failed to click on item due to: ").append(e.toString());
            }
        } else if (this.stream.viewMode == 1) {
            Analytics.logButtonClick("device_dtls_clip_cell_b");
            ActivityCoverFlowStream.setSelectedClip(ActivityCoverFlowStream.getDevice().entries.get(position));
            this.stream.pageOffset = position;
            this.stream.startActivity(new Intent(this.stream, ActivityPublicClipFlow.class));
        }
    }
}
