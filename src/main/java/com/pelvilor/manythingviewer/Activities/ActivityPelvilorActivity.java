/*
 * Keeps the user out of this activity until initialization is flagged, and runs a background
 * watchdog thread while it is in the foreground. The thread checks at most every 30 seconds
 * whether the account token is invalid or the last login failed, then logs in again and, on
 * success, calls resumeSessions and the onSessionRestored hook. onResume starts the thread, and
 * onPause or onDestroy stop it.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.utils.AppUtils;

public class ActivityPelvilorActivity extends BaseActivity {

    private static final String TAG2 = ActivityPelvilorActivity.class.getSimpleName();
    /**
     * When true, the watchdog logs in through UserSession instead of AccountManager.
     */
    protected static boolean useRecorderAuth = false;
    private static int initialized = 0;

    private volatile TokenWatchdog monitorThread;
    private volatile boolean monitoring = false;
    private boolean loginFailed = false;
    /**
     * Starts 30 seconds in the past so the first token check can run at once.
     */
    private long lastTokenCheck = System.currentTimeMillis() - 30000;
    /**
     * Milliseconds to wait after a failed login; reset to 1000 on success.
     */
    private int retryDelay = 1000;

    public static void setInitialized() {
        initialized = 1;
    }

    public static int getInitialized() {
        return initialized;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // validate our session:
        if (initialized == 0) {
            // Clearing the task means back navigation cannot return to this activity.
            startActivity(new Intent(this, ActivityMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }

        if (! monitoring) {
            monitorThread = new TokenWatchdog();
            monitoring = true;
            monitorThread.start();
        }
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        monitoring = false;
        // The interrupt wakes the thread from sleep so it exits promptly.
        monitorThread.interrupt();
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();
        if (monitoring) {
            monitoring = false;
            monitorThread.interrupt();
        }
    }

    public void onSessionRestored() {
        // called after the auth token has been renewed
    }
    /**
     *  Monitor the auth token status
     */
    private final class TokenWatchdog extends Thread {

        @Override
        public final void run() {
            // Also ends if a newer watchdog has replaced this one.
            while (monitoring && monitorThread == this) {
                try {
                    if ((System.currentTimeMillis() >= lastTokenCheck + 30000) &&
                            (! AccountManager.instance.hasValidToken() || loginFailed)) {

                        loginFailed = useRecorderAuth ? ! UserSession.instance.login() : ! AccountManager.instance.login();
                        if (! loginFailed && AccountManager.instance.hasValidToken()) {
                            lastTokenCheck = System.currentTimeMillis();
                            retryDelay = 1000;
                            resumeSessions();
                            onSessionRestored();
                        }
                        else {
                            sleep(retryDelay);

                            // Doubling goes 1000, 2000, up to 64000, then 128000, and stays there.
                            if (retryDelay < 120000) {
                                retryDelay = retryDelay * 2;
                            }
                            AppUtils.isNetworkAvailable(ActivityPelvilorActivity.this);
                        }
                    }
                    sleep(1000);
                }
                catch (InterruptedException e) {
                    // Only the current watchdog clears the flag, so a stale thread cannot stop a
                    // newer one.
                    if (monitorThread == this) {
                        monitoring = false;
                    }
                }
            }

        }
    }
}
