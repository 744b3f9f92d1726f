package com.pelvilor.autostart;

import android.util.Log;

import com.pelvilor.manythingrecorder.support.MetadataQueue;

import java.util.concurrent.TimeoutException;

import net.ixvaza.streaming.camera.g;

/**
 * Uncaught exception handler that records the stack trace of every crash except timeouts.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (e instanceof TimeoutException) {
            // Timeouts are not recorded.
        } else {
            try {
                // A failure while queuing the crash event is swallowed, so the trace still reaches
                // g.writeCrashReport.
                MetadataQueue.INSTANCE.addEvent(MetadataQueue.EventFactory.crashEvent(Log.getStackTraceString(e)), false);
            } catch (Exception ex) {}
            g.writeCrashReport(Log.getStackTraceString(e));
        }
    }
}
