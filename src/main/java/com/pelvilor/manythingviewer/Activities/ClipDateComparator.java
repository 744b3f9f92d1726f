/*
 * Orders Clip2 items by startTime in descending order, so a sort using it puts the newest clip
 * first, and equal start times compare as 0.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingviewer.Classes.Clip2;

import java.util.Comparator;

final class ClipDateComparator implements Comparator<Clip2> {
    final ActivityCoverFlowStream stream;

    ClipDateComparator(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    // Newest first
    @Override
    public final int compare(Clip2 clip, Clip2 clip2) {
        // Example: start times 200 and 100 give -1, so the clip starting at 200 sorts first.
        if (clip.startTime > clip2.startTime) {
            return -1;
        }
        if (clip.startTime < clip2.startTime) {
            return 1;
        }
        return 0;
    }
}
