/*
 * Mutable static settings read across the app: a debug switch, timeout, thread, buffer, item,
 * concurrency and retry limits, a server host and feature switches. None of them is final, so any
 * class can change a value at run time.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

public final class AppConstants {

    public static boolean isDebug = false;

    public static int timeoutSeconds = 12;
    public static String versionName = "3.2.1 (655)";
    public static int threadCount = 4;
    public static int bufferCount = 4;

    public static int maxItems = 10;
    public static int maxConcurrent = 2;
    public static int retryLimit = 5;
    // Longest talk-back recording, in seconds (TalkTouchListener's MediaRecorder limit).
    public static int maxTalkbackSeconds = 30;

    public static String serverHost = "clips.example";

    public static boolean enableCache = false;
    public static boolean enableCrashReport = false;
    public static boolean enableAnalytics = false;
    public static boolean enableCamera = false;
    public static boolean enableSync = false;
}
