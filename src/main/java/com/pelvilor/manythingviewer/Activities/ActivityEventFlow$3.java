package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorCache;

final class ActivityEventFlow$3
    implements PelvilorCache.CacheListener {

    ActivityEventFlow$3(ActivityEventFlow eventflow) {
        flow = eventflow;
    }

    @Override
    public final void onCacheHit() {
        // The timer exists only between a play tap and the first frame, so hits outside that
        // window are not recorded.
        if (flow.clipHeaderTracker != null)
            flow.clipHeaderTracker.recordLap("m3u8");
    }

    final ActivityEventFlow flow;
}
