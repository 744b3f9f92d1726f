/*
 * Recorder callback for talkback. When recording starts, it sets talkInProgress. When a file is
 * saved, it clears paused and uploads the file on a new UploadThread to uploadtalkbackaudio, with
 * the device id and auth token as query parameters. UploadCallback clears talkInProgress
 * afterwards.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingrecorder.support.TalkbackRecorder;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;

import java.io.File;

final class TalkRecordCallback implements TalkbackRecorder.RecordCallback {
    final ActivityCoverFlowStream stream;

    TalkRecordCallback(ActivityCoverFlowStream activityCoverFlowStream) {
        this.stream = activityCoverFlowStream;
    }

    @Override
    public final void onRecordingStarted() {
        this.stream.talkInProgress = true;
    }

    @Override
    public final void onRecordingSaved(File file) {
        this.stream.paused = false;
        Device device = ActivityCoverFlowStream.getCurrentGroup();
        new UploadThread(this, device, "/uploadtalkbackaudio?uid=" + device.deviceId + "&token=" + AccountManager.instance.authToken, file).start();
    }
}
