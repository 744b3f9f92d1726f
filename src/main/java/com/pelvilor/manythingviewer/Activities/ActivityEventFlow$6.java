package com.pelvilor.manythingviewer.Activities;

import android.media.MediaPlayer;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorCache;

import java.io.FileNotFoundException;

final class ActivityEventFlow$6
    implements MediaPlayer.OnErrorListener {
    ActivityEventFlow$6(ActivityEventFlow eventflow, PelvilorCache manythingcache) {
        flow = eventflow;
        cache = manythingcache;
    }

    @Override
    public final boolean onError(MediaPlayer mediaplayer, int i, int j) {
		String tag = ActivityEventFlow.TAG;
		try {
			// Drops the cache entry so the next play does not reuse the file that failed.
			cache.clearEntry();
		} catch (FileNotFoundException e) {
			String errorTag = ActivityEventFlow.TAG;
			new StringBuilder("Failed to delete alert: ").append(e.toString());
		}
        ActivityEventFlow.stopPlayback(flow, false);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }

    final PelvilorCache cache;
    final ActivityEventFlow flow;
}
