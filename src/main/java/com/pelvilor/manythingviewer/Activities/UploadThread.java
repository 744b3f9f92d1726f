/*
 * Background thread that sends the recorded talkback file as a video/mp4 multipart request. The
 * request goes to the device's motionThumbsKey base at the given path, with a JSON object holding
 * uid, and it reports through a new UploadCallback.
 */
package com.pelvilor.manythingviewer.Activities;

import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadThread extends Thread {
    final Device device;
    final File file;
    final String path;
    final TalkRecordCallback recordCallback;

    UploadThread(TalkRecordCallback talkRecordCallback, Device device, String str, File file) {
        this.recordCallback = talkRecordCallback;
        this.device = device;
        this.path = str;
        this.file = file;
    }

    @Override
    public final void run() {
        try {
            // If building the JSON throws, the send is skipped; UploadCallback then never fires,
            // and talkInProgress stays set.
            PelvilorHttpClient.sendMultipart(this.device.motionThumbsKey, this.path, this.file, "video/mp4", new JSONObject().put("uid", this.device.deviceId), null, new UploadCallback(this));
        } catch (JSONException e) {
        }
    }
}
