package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.google.a.a.a.a.a.a;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.PerformanceTimer;
import com.pelvilor.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

final class ActivityEventFlow$19
    implements android.view.View.OnClickListener {

    ActivityEventFlow$19(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onClick(View view) {
        Analytics.logButtonClick("event_dtls_play_b");
        String tag = ActivityEventFlow.TAG;
        DebugLog.log();
        // A paused video resumes where it stopped; otherwise the clip is prepared and started from
        // scratch.
        if (flow.isPaused) {
            flow.videoView.start();
            flow.thumbnailImage.setVisibility(8);
            flow.mediaController.hide();
            flow.isPaused = false;
        } else {
            ActivityEventFlow.prepareVideo(flow);
            // Start failures are caught so the timing setup below still runs.
            try {
                ActivityEventFlow.startVideo(flow);
            }
            catch (Exception exception) {
                String errorTag = ActivityEventFlow.TAG;
                new StringBuilder("Failed to play event: ")
                    .append(exception.toString());
            }
            // Only one timer at a time; the prepared listener finishes and clears it, so repeated
            // taps before the first frame keep the first start time.
            if (flow.clipHeaderTracker == null) {
                flow.clipHeaderTracker = new PerformanceTimer(flow);
                flow.clipHeaderTracker.setup("view_event");
                flow.clipHeaderTracker.clockOffset = 0.0D;
                String serial = ActivityEventFlow.getCurrentItem().deviceSerial;
                String s = "";
                // An unknown camera leaves the source key as an empty string.
                Device device = AccountManager.instance.findCamera(serial);
                if (device != null)
                    s = device.motionThumbsKey;
                JSONObject jsonobject = new JSONObject();
                try {
                    jsonobject.put("device", ActivityEventFlow.getCurrentGroup().serial);
                    jsonobject.put("event", ActivityEventFlow.getCurrentItem().alertId);
                    jsonobject.put("eventSourceLogger", s);
                }
                catch (JSONException jsonexception) {
                    a.a(jsonexception);
                }
                // The report holds whichever fields were added before any JSON failure.
                flow.clipHeaderTracker.report = jsonobject;
                flow.clipHeaderTracker.start();
            }
        }
    }

    final ActivityEventFlow flow;
}
