/*
 * Loads the current group's last still image into the given ImageView from a URL built as
 * motionThumbsKey/getstill/deviceId/lastStill/authToken. If lastStill is null or empty, or the
 * account has no valid token, nothing loads and the view keeps its current image.
 */
package com.pelvilor.manythingviewer.Activities;

import android.widget.ImageView;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;

final class StillLoadRunnable implements Runnable {
    final ImageView view;

    StillLoadRunnable(ActivityCoverFlowStream activityCoverFlowStream, ImageView imageView) {
        this.view = imageView;
    }

    @Override
    public final void run() {
        if (ActivityCoverFlowStream.getCurrentGroup().lastStill != null && !ActivityCoverFlowStream.getCurrentGroup().lastStill.isEmpty() && AccountManager.instance.hasValidToken()) {
            String imageUrl = ActivityCoverFlowStream.getCurrentGroup().motionThumbsKey + "/getstill/" + ActivityCoverFlowStream.getCurrentGroup().deviceId + "/" + ActivityCoverFlowStream.getCurrentGroup().lastStill + "/" + AccountManager.instance.authToken;
            ImageLoaderProvider.getImageLoader().displayImage(imageUrl, this.view);
        }
    }
}
