/*
 * Handles a tap that opens a high-resolution still of the current item. It shows a dialog, then
 * hands the still's path to an ImageOpenCallback: at once if the file is already saved, or after a
 * ThumbnailDownloadThread has fetched it into ThumbnailLoader.highResDir. The shared
 * thumbnailLoader.hasImage flag blocks further taps until ImageOpenCallback.onReady clears it.
 */
package com.pelvilor.manythingviewer.Classes;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.BaseActivity;

import java.io.File;
import java.io.IOException;

public final class HdStillClickListener implements View.OnClickListener {

    private final ThumbnailLoader thumbnailLoader;

    private final BaseActivity activity;

    public HdStillClickListener(ThumbnailLoader thumbnailLoader, BaseActivity baseActivity) {
        this.thumbnailLoader = thumbnailLoader;
        this.activity = baseActivity;
    }

    @Override
    public final void onClick(View view) {
        ThumbnailLoader thumbnailLoader = this.thumbnailLoader;
        BaseActivity baseActivity = this.activity;
        // Taps that arrive while a still is being fetched or opened are ignored here, and the flag
        // is set before any work starts so the guard already holds.
        if (!thumbnailLoader.hasImage) {
            thumbnailLoader.hasImage = true;
            baseActivity.showDialog("", "", 3);
            String str = Long.toString(BaseActivity.getCurrentItem().start) + ".jpg";
            String str2 = ThumbnailLoader.highResDir + "/" + str;
            ThumbnailLoader.OnPathReady callback = new ImageOpenCallback(thumbnailLoader, baseActivity);
            // The file name is the item's start value, e.g. start 1500 gives 1500.jpg, so a still
            // already on disk is opened without a download.
            if (new File(str2).exists()) {
                callback.onReady(str2);
                return;
            }
            try {
                // Only reached when the file is missing: earlier stills are removed before the new
                // one is fetched, and a failure to clear is swallowed so the download still
                // starts.
                org.apache.commons.io.FileUtils.cleanDirectory(new File(ThumbnailLoader.highResDir));
            } catch (IOException e) {
                e.toString();
            }
            // the camera key has the form "<first>.<second>"; both parts go into the URL
            String str3;
            String str4 = null;
            // A null key or one without a dot leaves both parts null, and String.format then
            // writes the text null into those path segments; for a key a.b.c only a and b are
            // used.
            if (BaseActivity.getCurrentGroup().deviceId == null || !BaseActivity.getCurrentGroup().deviceId.contains(".")) {
                str3 = null;
            } else {
                str3 = BaseActivity.getCurrentGroup().deviceId.split("\\.")[0];
                str4 = BaseActivity.getCurrentGroup().deviceId.split("\\.")[1];
            }
            // Example: key abc.def and start 1500 give
            // <motionThumbsKey>/simple/abc/def/hdstill/1500.jpg, saved to highResDir/1500.jpg.
            new ThumbnailDownloadThread(thumbnailLoader, String.format("%s/simple/%s/%s/hdstill/%s.jpg", BaseActivity.getCurrentGroup().motionThumbsKey, str3, str4, Long.valueOf(BaseActivity.getCurrentItem().start)), str2, callback).start();
        }
    }
}
