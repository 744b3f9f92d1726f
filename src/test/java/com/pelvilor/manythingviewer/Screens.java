package com.pelvilor.manythingviewer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.SocketManager;
import com.pelvilor.manythingrecorder.support.UploadScheduler;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySetDetectionZones;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.PushNotifier;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.utils.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Test helpers shared by the test classes. */
public final class Screens {

    private Screens() {
    }

    /**
     * Waits for the program to start its next screen (from the main or a worker thread). Intents with no
     * component (the system's permission request) are passed over.
     */
    public static Intent awaitStarted(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (next == null) {
                Thread.sleep(50);
            }
        }
        return null;
    }

    /** A test's start: the backend stand-in in its starting state, and a new process ({@link #freshProcess()}). */
    public static void freshStart() throws Exception {
        Backend.start();
        Backend.get().reset();
        freshProcess();
    }

    /**
     * The program's singletons and statics as a new process has them: Robolectric keeps a sandbox's statics from
     * one test to the next, and AccountManager would still hold the previous test's preferences.
     */
    public static void freshProcess() throws Exception {
        // an earlier test's screens that were never paused still run their token watchdog and heartbeat
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("ActivityPelvilorActivity$TokenWatchdog")) {
                Field outer = t.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                Field monitoring = ActivityPelvilorActivity.class.getDeclaredField("monitoring");
                monitoring.setAccessible(true);
                monitoring.set(outer.get(t), false);
                t.interrupt();
            } else if (t instanceof HandlerThread && t.getName().equals("PeriodicWorker")) {
                ((HandlerThread) t).quit();
            }
        }
        renew(AccountManager.instance);
        renew(UserSession.instance);
        setStatic(ActivityPelvilorActivity.class, "initialized", 0);
        setStatic(ActivityMainActivity.class, "firstLaunch", true);
        ActivityMainActivity.pendingUserId = null;
        ActivityMainActivity.notificationHandled = false;
        KeyStoreCipher.keyPairReady = false;
        BaseActivity.offline = false;
        BaseActivity.wentToBackground = false;
        BaseActivity.setCurrentGroup(null);
        for (String name : new String[] {"liveConnection", "eventsConnection"}) {
            SocketManager connection = (SocketManager) getStatic(BaseActivity.class, name);
            if (connection != null) {
                connection.stop();
            }
            setStatic(BaseActivity.class, name, null);
        }
        MetadataQueue.metadataUploadRunning = false;
        MetadataQueue.stillUploadRunning = false;
        MetadataQueue.thumbUploadRunning = false;
        MetadataQueue.mp4UploadRunning = false;
        ActivityCamera.sessionActive = false;
        ActivityCamera.alertInProgress = false;
        ActivitySetDetectionZones.zonesSaved = false;
        ActivityCamera.useCellular = false;  // an earlier screen's network check on Robolectric's mobile network holds uploads
        PushNotifier.recentMessages.clear();
        PushNotifier.notificationCount = 0;
        AppUtils.suppressNewEvents = false;
        // UploadScheduler's poll is started by the first screen in front
        setStatic(UploadScheduler.class, "handler", null);
        setStatic(UploadScheduler.class, "wasActive", false);
        setStatic(UploadScheduler.class, "foreground", false);
        setStatic(UploadScheduler.class, "lastRunTime", 0L);
        // FileProvider keeps each authority's folders in a static map, which outlives the data folder of a test
        ((java.util.Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    }

    /** Lets closed screens' background tasks (serial AsyncTasks) post their results, so none lands in the next test. */
    public static void settle() {
        // a closed camera screen's status thread, told to stop, may still be starting the screen's first refresh
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (t.getClass().getName().endsWith("ActivityCoverFlowStream$StatusThread")) {
                    Field running = t.getClass().getDeclaredField("running");
                    running.setAccessible(true);
                    if (!running.getBoolean(t)) t.join(10000);
                }
            } catch (Exception ignored) {
                // it ended
            }
        }
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && marker.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            } catch (Exception ignored) {
                // a closed screen's late post
            }
        }
    }

    /** The threads that sleep (Thread.sleep) in a method of a class whose name starts with owner. */
    static java.util.List<Thread> sleepingIn(String owner) {
        java.util.List<Thread> found = new java.util.ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = t.getValue();
            int i = 0;
            while (i < stack.length && stack[i].getClassName().equals(Thread.class.getName())) i++;
            if (i > 0 && i < stack.length && stack[i - 1].getMethodName().equals("sleep") && stack[i].getClassName().startsWith(owner)) {
                found.add(t.getKey());
            }
        }
        return found;
    }

    /** Gives a singleton the instance fields of a newly made one. */
    private static void renew(Object single) throws Exception {
        java.lang.reflect.Constructor<?> c = single.getClass().getDeclaredConstructor();
        c.setAccessible(true);
        Object fresh = c.newInstance();
        for (Field f : single.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            f.set(single, f.get(fresh));
        }
    }

    static Object getStatic(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
