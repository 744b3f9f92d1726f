package com.pelvilor.manythingrecorder.Activities;

import android.view.View;

import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.SecondTicker;

import java.text.DecimalFormat;

/**
 * Refreshes or hides the debug overlay; free memory is shown in MiB, e.g. 536870912 bytes divided
 * by 0x100000 shows 512.
 */
public final class ActivityCamera$16 implements Runnable {
    final ActivityCamera  activity;

    public ActivityCamera$16(ActivityCamera parent) {
        activity = parent;
    }

    @Override
    public void run() {
        // If debugging is enabled and a session is active
        if (activity.debugEnabled && ActivityCamera.sessionActive) {
            // Show the text view
            activity.debugView.setVisibility(View.VISIBLE);
            // Load the memory statistics into the supplied memoryInfo instance
            activity.activityManager.getMemoryInfo(activity.memoryInfo);
            // Work out the bandwidth from the last file length and its send time
            MetadataQueue recorder = activity.getRecorder();
            String bandwidth;
            // Both values must be non-zero, so the division never uses a zero divisor and missing
            // data shows as 0.
            if (recorder.fileLength != 0L && recorder.sendElapsedTime != 0L) {
                float rate = (float) recorder.fileLength / recorder.sendElapsedTime;
                // The #.00 pattern keeps two decimals and drops a leading zero, e.g. 50000 over
                // 2000 gives 25.00 and 0.5 gives .50.
                bandwidth = new DecimalFormat("#.00").format(rate);
            } else {
                bandwidth = "0";
            }
            // Set the debug view to the recent stats text
            activity.debugView.setText(ActivityCamera.debugPrefix + " ip: " + ActivityCamera.ipAddress + " bitrate:" + ActivityCamera.lastTimestampSeconds + " res:" + ActivityCamera.encoderResolution[0] + "x" + ActivityCamera.encoderResolution[1] + " bw:" + bandwidth + " mF: " + (activity.memoryInfo.availMem / 0x100000L) + " qL:" + SecondTicker.getBufferedCount() + (activity.uploadQueue.a() ? (" wq:" + activity.uploadQueue.b()) : ""));
        } else {
            // Hide the debug view
            activity.debugView.setVisibility(View.GONE);
        }
    }
}
