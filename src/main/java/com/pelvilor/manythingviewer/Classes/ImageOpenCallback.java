/*
 * Opens a downloaded or cached still in ActivityImageViewer, passing its file path under the
 * ImagePathKey extra. It then closes the loading dialog and clears ThumbnailLoader.hasImage so
 * that HdStillClickListener accepts the next tap.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Intent;

import com.pelvilor.manythingviewer.Activities.ActivityImageViewer;
import com.pelvilor.manythingviewer.Activities.BaseActivity;

final class ImageOpenCallback implements ThumbnailLoader.OnPathReady {

    private final ThumbnailLoader thumbnailLoader;

    private final BaseActivity activity;

    ImageOpenCallback(ThumbnailLoader thumbnailLoader, BaseActivity baseActivity) {
        this.thumbnailLoader = thumbnailLoader;
        this.activity = baseActivity;
    }

    @Override
    public final void onReady(String str) {
        ThumbnailLoader thumbnailLoader = this.thumbnailLoader;
        BaseActivity baseActivity = this.activity;
        Intent intent = new Intent(baseActivity, ActivityImageViewer.class);
        intent.putExtra("ImagePathKey", str);
        baseActivity.startActivity(intent);
        // The download thread calls this, so the dialog is dismissed on the UI thread.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissDialog();
            }
        });
        // Clearing the flag last means the click guard reopens only after the viewer has been
        // launched.
        thumbnailLoader.hasImage = false;
    }
}
