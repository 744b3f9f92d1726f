/*
 * Switches the stream screen between its three tabs by setting viewMode to 0 for events, 1 for
 * public clips, or 2 for talk, and by changing which views are visible. The two list tabs show the
 * swipe container, hide the talk layout and repeat switch, and rebuild the list adapters through a
 * new RefreshTask. The talk tab hides the list, hint, empty text and chart button, and shows the
 * talk button. Only the events tab shows the calendar button. EventItemClickListener and
 * HideRefreshingRunnable branch on the viewMode values set here.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;
import android.widget.RadioGroup;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.R;

final class ViewModeCheckListener implements RadioGroup.OnCheckedChangeListener {
    final ActivityCoverFlowStream stream;

    ViewModeCheckListener(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.eventButton:
                Analytics.logButtonClick("device_dtls_event_tab_b");
                this.stream.viewMode = 0;
                this.stream.swipeContainer.setVisibility(View.VISIBLE);
                this.stream.talkBackLayout.setVisibility(View.GONE);
                this.stream.repeatSwitch.setVisibility(View.GONE);
                this.stream.showCalendarButton();
                // The events and clips tabs rebuild their list on every switch, while the talk tab
                // triggers no refresh.
                this.stream.new RefreshTask(false).rebuildAdapters();
                return;
            case R.id.talkBackButton:
                Analytics.logButtonClick("device_dtls_talk_tab_b");
                this.stream.viewMode = 2;
                this.stream.swipeContainer.setVisibility(View.GONE);
                if (this.stream.hintText != null) {
                    this.stream.hintText.setVisibility(View.GONE);
                }
                this.stream.emptyClipsText.setVisibility(View.GONE);
                this.stream.clipChartButton.setVisibility(View.GONE);
                this.stream.showTalkButton();
                this.stream.hideCalendarButton();
                return;
            case R.id.publicClipsButton:
                Analytics.logButtonClick("device_dtls_clip_chart_tab_b");
                this.stream.viewMode = 1;
                this.stream.swipeContainer.setVisibility(View.VISIBLE);
                this.stream.talkBackLayout.setVisibility(View.GONE);
                this.stream.repeatSwitch.setVisibility(View.GONE);
                this.stream.hideCalendarButton();
                this.stream.new RefreshTask(false).rebuildAdapters();
                return;
            // An unknown id leaves viewMode and every view unchanged.
            default:
                return;
        }
    }
}
