package com.pelvilor.utils;

import android.util.Log;

import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug trace of the calling methods. init() turns it on when AppConstants.isDebug is set; while
 * it is off every call returns at once. Each line names the class, method and line that called,
 * goes to the log and is kept in memory (the last 200 lines) until clear().
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";
    private static final int MAX_LINES = 200;
    private static final List<String> lines = new ArrayList<String>();
    private static volatile boolean enabled = false;

    private DebugLog() {
    }

    public static void init() {
        enabled = AppConstants.isDebug;
        clear();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log() {
        write("");
    }

    public static void trace() {
        write("trace");
    }

    public static void enter() {
        write("enter");
    }

    public static void exit() {
        write("exit");
    }

    public static void logPreferenceChange() {
        write("preference changed");
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    private static void write(String what) {
        if (!enabled) {
            return;
        }
        // [0] write, [1] the public method above, [2] its caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String where = stack.length > 2
                ? stack[2].getClassName() + "." + stack[2].getMethodName() + ":" + stack[2].getLineNumber()
                : "?";
        String line = what.isEmpty() ? where : where + " " + what;
        Log.d(TAG, line);
        synchronized (lines) {
            if (lines.size() == MAX_LINES) {
                lines.remove(0);
            }
            lines.add(line);
        }
    }
}
