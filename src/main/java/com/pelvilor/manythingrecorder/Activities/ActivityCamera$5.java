package com.pelvilor.manythingrecorder.Activities;

import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;

import java.io.File;

import net.ixvaza.streaming.g.a;

public final class ActivityCamera$5 extends Thread {
    final ActivityCamera  activity;
    final File  file;

    public ActivityCamera$5(ActivityCamera parent, File fh) {
        super();
        activity = parent;
        file = fh;
    }

    @Override
    public void run() {
        // Stays true unless the file is handed to the upload queue; then showEncodingException
        // runs at once instead of from the upload callback.
        boolean retry = true;
        // Make the request with the activity's address and the file path
        final String body = PelvilorHttpClient.downloadFile(activity.uploadHost + activity.uploadPath, file.getPath());

        if (body != null) {
            // A null body, a null queue or an alert in progress all skip queuing.
            if (activity.uploadQueue != null && !ActivityCamera.alertInProgress) { // This avoids an NPE when the upload queue is null
                activity.uploadQueue.a(file.getPath(), new a.b() {
                    @Override
                    public void a() {
                        // When the upload starts, notify the activity
                        activity.onUploadStarted();
                    }

                    @Override
                    public void b() {
                        // When the upload completes, notify the activity
                        activity.onUploadFinished();
                        // Update the last upload time
                        activity.lastUploadTime = System.currentTimeMillis();
                        // Same sequence as ActivityCamera$6: finish, stamp lastUploadTime, then
                        // showEncodingException.
                        activity.showEncodingException();
                    }
                });
                // Set our retry flag to false if the queue captures the crash
                retry = false;
            }
        }
        // Otherwise hand over to the activity directly
        if (retry) {
            activity.showEncodingException();
        }
    }
}
