package com.pelvilor.manythingviewer.PelvilorCustom;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.utils.DebugLog;

/**
 * First thing called when application starts up. Set application context so
 * that it can be reused in the project.
 */
public class PelvilorApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored before anything else runs, so getAppContext returns null only if
        // it is called before this onCreate.
        PelvilorApplication.appContext = getApplicationContext();

        DebugLog.init();

        // Analytics.firebaseAnalytics stays unset until this line runs, so analytics calls must
        // come after application start-up.
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    /**
     * Returns the application context
     */
    public static Context getAppContext() {
        return PelvilorApplication.appContext;
    }

}
