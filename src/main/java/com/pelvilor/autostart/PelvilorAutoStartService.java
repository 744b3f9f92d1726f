package com.pelvilor.autostart;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;

import java.util.List;

/**
 *   Watchdog for the app. It periodically checks whether the app's process is running. If it is not,
 *   auto start is enabled and the tolerance time since the previous restart has passed, it restarts
 *   the main activity and raises the tolerance for the next restart.
 */

public class PelvilorAutoStartService extends Service {
    public static final String TAG = PelvilorAutoStartService.class.getSimpleName();

    MonitorThread monitorThread;

    /**
     * Starts at 0, so the first missing-process check allows a restart at once and resets the
     * tolerance.
     */
    private long lastRestartTime;
    private int checkIntervalMs = 5000;
    private final int initialToleranceMs = 5000;
    private final int maxToleranceMs = 5 * 60 * 1000;
    /**
     * The tolerance doubles after each restart: 5000, 10000, 20000, 40000, 80000, 160000, 320000
     * ms. Doubling stops once it reaches maxToleranceMs.
     */
    private int toleranceMs = initialToleranceMs;

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == monitorThread || !monitorThread.isAlive()) {
            monitorThread = new MonitorThread();
            monitorThread.start();
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (null != monitorThread)
            monitorThread.running = false;
    }

    // Monitoring thread.
    private final class MonitorThread extends Thread {
        volatile boolean running;

        private MonitorThread() {
            running = true;
        }

        @Override
        public final void run() {
            while (running) {
                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                final List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

                final String packageName = getApplicationContext().getPackageName();

                boolean foundService = false;
                for (int i = 0; i < procList.size(); ++i) {
                    // Only a process named exactly like the package counts. A process such as
                    // "package:remote" does not.
                    if (procList.get(i).processName.equals(packageName)) {
                        foundService = true;
                        break;
                    }
                }

                final boolean autoStartEnabled = BroadcastReceiver.isAutoStartEnabled();

                boolean startService = !foundService && autoStartEnabled;

                if (startService) {
                    long timeSinceLastLaunch = System.currentTimeMillis() - lastRestartTime;

                    // Don't keep the toleranceMs over long time ranges
                    // If we reach the double of the set limit, reset to initial.
                    if (timeSinceLastLaunch >= toleranceMs * 2) {
                        toleranceMs = initialToleranceMs;
                    }

                    if (timeSinceLastLaunch >= toleranceMs) {

                        // Double the tolerance for the next restart, up to the maximum.
                        if (toleranceMs < maxToleranceMs) {
                            // The tolerance may overshoot the maximum once: 160000 becomes 320000.
                            toleranceMs += toleranceMs;
                        }

                         // Required tolerance met. Allow service/activity to start.
                    } else {
                        // Too soon since the last restart. The check repeats after the next sleep.
                        startService = false;
                    }
                }

                if (startService) {

                    Intent activity_intent = new Intent(getApplicationContext(), ActivityMainActivity.class);
                    activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity_intent.putExtra(TAG, "auto_restart_in_progress");
                    SharedPreferences.Editor editor = DeviceSettingsSync.getSharedPreferences().edit();
                    // The flag is stored with commit before the activity starts, so the activity
                    // can already read it. clearAutoRestartFlag resets it.
                    editor.putBoolean("auto_restart_in_progress",true);
                    editor.commit();
                    getApplicationContext().startActivity(activity_intent);
                    // Taken after the launch, so the next tolerance is measured from this restart.
                    lastRestartTime = System.currentTimeMillis();
                }

                try {
                    // running is checked only between sleeps, so stopping can take up to one
                    // interval (5000 ms).
                    Thread.sleep(checkIntervalMs);
                } catch (InterruptedException ex) {
                    // An interrupted sleep only starts the next check early.
                    ex.printStackTrace();
                }
            }
        }
    }
}
