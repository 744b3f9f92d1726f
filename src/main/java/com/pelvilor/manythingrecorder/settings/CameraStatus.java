/*
 * Turns ActivityCamera's static flags into status strings, one for capture mode and one for live
 * state. Both check visibility first, then whether a session is active, then statusCode.
 */
package com.pelvilor.manythingrecorder.settings;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.utils.AppUtils;

public final class CameraStatus {
    /**
     * Checks run in order of precedence: not visible gives offline, no session gives the
     * capitalised "Standby", and codes 2 to 5 map to modes; any other code stays "unknown".
     */
    public static String getCaptureStatus() {
        String status = "unknown";
        if(!ActivityCamera.activityVisible) {
            status = "offline";
        } else if(!ActivityCamera.sessionActive) {
            status = "Standby";
        } else if(ActivityCamera.statusCode == 3) {
            status = "stills";
        } else if(ActivityCamera.statusCode == 4) {
            status = "audio_stills";
        } else if(ActivityCamera.statusCode == 5) {
            status = "video_only";
        } else if(ActivityCamera.statusCode == 2) {
            status = "normal";
        }

        return status;
    }

    public static String getLiveStatus() {
        String status = "unknown";
        if(!ActivityCamera.activityVisible) {
            status = "offline";
        } else if(!ActivityCamera.sessionActive) {
            status = "standby";
        } else if(ActivityCamera.statusCode == 3) {
            status = "live";
        } else if(ActivityCamera.statusCode == 4) {
            status = "live";
        } else if(ActivityCamera.statusCode == 5) {
            status = "live";
        } else if(ActivityCamera.statusCode == 2) {
            status = "live";
        }

        // The later checks override everything before them, so viewer mode wins even over offline,
        // and a recording camera reports cellularoff whatever the session state.
        if(ActivityCamera.streamPaused && ActivityCamera.sessionActive) {
            status = "norecord";
        }

        if(AppUtils.isCameraRecording()) {
            status = "cellularoff";
        }

        if(BaseActivity.defaultMode == 1) {
            status = "viewer";
        }

        return status;
    }
}
