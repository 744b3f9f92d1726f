/*
 * Abstract base for the viewer's screens. It keeps shared state in static fields: the selected
 * device, clip and entry, the live and events socket managers, and app lifecycle flags. onResume
 * registers a ConnectivityReceiver and starts a PeriodicWorker whose HeartbeatCallback calls
 * refreshConnectionState, which calls the empty onOnline, onOffline and onCameraStateChanged
 * hooks; onPause undoes this. startActivity sends account-selection requests to the device list
 * when one account applies. onStart, onStop and onWindowFocusChanged decide when background or
 * foreground events go to the MetadataQueue that getRecorder returns.
 */
package com.pelvilor.manythingviewer.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Window;
import android.view.WindowManager;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.SocketManager;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingrecorder.support.UploadScheduler;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraRepository;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Classes.PeriodicWorker;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

@SuppressLint("Registered")
public abstract class BaseActivity extends Activity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Overwritten by every onCreate, so it points at the most recently created subclass instance.
     */
    private static BaseActivity instance;
    public MessageDialog dialog;
    public static int defaultMode = 1;
    private PeriodicWorker heartbeatTask;

    /**
     * Set by onStop when the app appears to leave the screen; onStart consumes it so the
     * foreground event and "app_open" analytics fire once per return.
     */
    public static boolean wentToBackground = false;
    /**
     * Static and shared by all subclasses: onStop treats a stop while this is true as a switch
     * between these activities, not a move to the background.
     */
    public static boolean hasWindowFocus = false;
    /**
     * Set by onBackPressed on every screen except ActivityMainActivity; onWindowFocusChanged
     * clears it at the next focus loss and forces hasWindowFocus back to true.
     */
    public static boolean backPressed = false;
    /**
     * When true, the next stop without window focus is not recorded as background; onStop resets
     * it to false after using it.
     */
    public static boolean skipNextStop = false;

    /**
     * Volatile because refreshConnectionState, which writes it, is called both from the
     * connectivity receiver and from the heartbeat callback.
     */
    public static volatile boolean offline = false;

    /**
     * Static so the connections outlive a single screen; bindSession keeps them exclusive in that
     * binding "live" drops events, and binding events from ActivityCamera drops live.
     */
    protected static SocketManager liveConnection;
    protected static SocketManager eventsConnection;

    /**
     * Selection shared across screens; the indexOf methods below locate currentItem and
     * currentEntry within this device's lists.
     */
    protected static Device currentGroup;
    static Clip currentItem;
    static Clip2 currentEntry;


    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.instance = this;
        // Versions above 20 are Lollipop and later, where setStatusBarColor exists; the
        // translucent flag must be cleared and the bar-background flag set, or the colour is not
        // drawn.
        if (Build.VERSION.SDK_INT > 20) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (AppUtils.isAccountInstaller()) {
                window.setStatusBarColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
            } else {
                window.setStatusBarColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_orange));
            }
        }
    }


    public static BaseActivity getInstance() {
        return instance;
    }


    public static void setCurrentGroup(Device group) {
        BaseActivity.currentGroup = group;
    }

    public static void setCurrentItem(Clip item) {
        BaseActivity.currentItem = item;
    }

    public static void setCurrentEntry(Clip2 entry) {
        BaseActivity.currentEntry = entry;
    }

    public static Device getCurrentGroup() {
        return currentGroup;
    }

    public static Clip getCurrentItem() {
        return currentItem;
    }

    public static Clip2 getCurrentEntry() {
        return currentEntry;
    }


    /**
     * Matches by alertId rather than by reference. Example: clip alertIds [7, 9, 12] with current
     * 9 gives 1, but an unmatched 5 gives 0, the same as a null input or the first clip.
     */
    public static int indexOfCurrentItem() {
        if (currentItem == null || currentGroup == null || currentGroup.clips == null) {
            return 0;
        }
        for (int i = 0; i < currentGroup.clips.size(); i++) {
            if (currentItem.alertId == currentGroup.clips.get(i).alertId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same lookup as indexOfCurrentItem but matching entries by startTime; an unmatched or null
     * input also yields 0.
     */
    public static int indexOfCurrentEntry() {
        if (currentEntry == null || currentGroup == null || currentGroup.entries == null) {
            return 0;
        }
        for (int i = 0; i < currentGroup.entries.size(); i++) {
            if (currentEntry.startTime == currentGroup.entries.get(i).startTime) {
                return i;
            }
        }
        return 0;
    }

    public static ArrayList<Device> getGroups() {
        return AccountManager.instance.devices;
    }


    /**
     * Passes the index straight to the list, so an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public static Device getGroup(int index) {
        return AccountManager.instance.devices.get(index);
    }

    /**
     * Empty hooks for subclasses: refreshConnectionState calls onOnline, onOffline and
     * onCameraStateChanged, and onResume calls onSessionResumed.
     */
    public void onLoaded() {
    }

    public void onOffline() {
    }

    public void onOnline() {
    }

    public void onCameraStateChanged() {
    }

    public void onSessionResumed(long now, long resumeData, long pauseData, float movement1, float movement2) {
    }

    public void onUpdate() {
    }


    /**
     * Marks a clip saved when it started at or before now minus maxAge. Example: with maxAge one
     * day, a clip from two days ago gets isSaved true and one from an hour ago gets false.
     */
    public static void refreshItemVisibility() {
        for (int g = 0; g < AccountManager.instance.devices.size(); g++) {
            final Device group = AccountManager.instance.devices.get(g);
            if (group == null || group.clips == null) {
                continue;
            }
            for (int i = 0; i < group.clips.size(); i++) {
                final Clip item = group.clips.get(i);
                // Checked per clip, so a null accountStatus leaves every isSaved flag unchanged.
                if (AccountManager.instance.accountStatus == null) continue;

                item.isSaved = !(item.start > (System.currentTimeMillis() - AccountManager.instance.accountStatus.maxAge));
            }
        }
    }

    public void onAfterInit() {

    }

    /**
     * Returns the account only when exactly one has cameras; with none or several, count is not 1
     * and null is returned, never the placeholder repository.
     */
    public static CameraRepository findOnlyActiveSession() {
        CameraRepository account = new CameraRepository();
        int count = 0;
        for (String key : AccountManager.instance.accounts.keySet()) {
            if (AccountManager.instance.accounts.get(key).cameras.size() > 0) {
                account = AccountManager.instance.accounts.get(key);
                count++;
            }
        }
        return (count == 1) ? account : null;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void applyStatusBarColor(String color)
    {
        if (Build.VERSION.SDK_INT > 20) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for an unparseable string.
            getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }

    @Override // requests for ActivitySelectUser are redirected to ActivityDeviceList when a single account applies
    public void startActivity(Intent i) {
        // Every plain startActivity call therefore adds FLAG_ACTIVITY_CLEAR_TOP and may be
        // rerouted.
        startActivityInternal(i, true);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        // Bypasses startActivityInternal, so no CLEAR_TOP flag or account rerouting, only the
        // forward slide animation.
        super.startActivityForResult(i, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void startActivityInternal(Intent i, boolean clearTop) {
        if (clearTop) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivitySelectUser.class.getName())) {
            // With zero or one account, the loop selects the only account (with zero none is set)
            // and the device list opens instead.
            if (AccountManager.instance.getAccountCount() < 2) {
                for (String k : AccountManager.instance.accounts.keySet()) {
                    AccountManager.instance.setAccount(AccountManager.instance.accounts.get(k));
                }
                i.setClass(this, ActivityDeviceList.class);
            } else {
                // With several accounts, the selection screen is skipped only when exactly one
                // account has cameras.
                CameraRepository found = findOnlyActiveSession();
                if (found != null) {
                    AccountManager.instance.setAccount(found);
                    i.setClass(this, ActivityDeviceList.class);
                }
            }
        }
        super.startActivity(i);
        if (!launchingWithoutTransition) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private boolean launchingWithoutTransition = false;

    /**
     * Calls the framework startActivity directly, so CLEAR_TOP, rerouting and the slide animation
     * from startActivityInternal are all skipped.
     */
    public final void startActivityNoTransition(Intent i) {
        launchingWithoutTransition = true;
        super.startActivity(i);
        launchingWithoutTransition = false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!(this instanceof ActivityMainActivity)) {
            backPressed = true;
        }

        StringBuilder s = new StringBuilder().append("onBackPressed ");
        s.append(backPressed);
        s.append(getLocalClassName());

        // The public clip creation screen slides down on exit; every other screen slides back to
        // the right.
        if (this instanceof ActivityPublicClipCreation) {
            overridePendingTransition(R.anim.stay, R.anim.slide_top_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    //region utilities



    final boolean enforcePortraitIfRequired() {
        // Returns true only when it requested portrait because the portrait_only resource is set
        // and the current orientation differs.
        final boolean isPortrait = getResources().getBoolean(R.bool.portrait_only);
        final boolean shouldReposition = (isPortrait && getResources().getConfiguration()
                .orientation != Configuration.ORIENTATION_PORTRAIT);
        if (shouldReposition) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return shouldReposition;
    }

    public final void showDialog(String message, String title, int icon) {
        try {
            // Any exception while creating or showing is swallowed, so a failed show leaves
            // nothing on screen.
            dialog = MessageDialog.newInstance(message, title, icon);
            dialog.show(getFragmentManager(), "dialog");
        } catch (Exception ignored) {
        }
    }

    public final void showDialogWithListener(String message, String title, int icon, final MessageDialog.DismissCallback positiveActionListener) {
        try {
            dialog = MessageDialog.newInstanceWithCallback(message, title, icon, positiveActionListener);
            dialog.show(getFragmentManager(), "dialog");
        } catch (Exception ignored) {
        }
    }

    public final void dismissDialog() {
        try {
            // Only a visible dialog is dismissed; failures are ignored like in the show methods.
            if (dialog != null && dialog.isVisible()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    protected final void connect(String name) {
        bindSession(name, null);
    }

    protected final void connectWith(String name, DeviceSettingsSync s) {
        bindSession(name, s);
    }
    /**
     * Events path: reuse the running manager unless a different camera key arrives. Live path:
     * always drop events and reuse or create the live manager.
     */
    private void bindSession(String type, DeviceSettingsSync s) {
        if (type == "events") {
            if (eventsConnection == null) {
                eventsConnection = new SocketManager(type, s, this);
            } else {
                    // a different camera key replaces the running events connection
                    if (s != null && eventsConnection.camera != null)
                    {
                        String newKey = s.getKey();
                        final String currentKey = eventsConnection.camera.getKey();
                        // Example: events running for camera key "A" and bound again with "B"
                        // stops it and builds a new manager; the same key or a null key keeps it.
                        if (newKey != null && !newKey.equals(currentKey)) {
                            if (eventsConnection.isRunning()) {
                                eventsConnection.stop();
                            }
                            eventsConnection = new SocketManager(type, s, this);
                        }
                    }
            }
            // Assigned even when s is null, so connect("events") clears the camera on a reused
            // manager.
            eventsConnection.activity = this;
            eventsConnection.camera = s;

            // Binding events from the recorder's ActivityCamera stops and releases any live
            // connection.
            if (eventsConnection.activity instanceof com.pelvilor.manythingrecorder.Activities.ActivityCamera &&
                    liveConnection != null) {
                if (liveConnection.isRunning()) {
                    liveConnection.stop();
                }
                liveConnection = null;
            }
            // Start only when idle, so rebinding the same connection does not restart it.
            if (!eventsConnection.isRunning()) {
                eventsConnection.start();
            }
        } else if (type == "live") {
            // Opening live always stops and discards the events connection first.
            if (eventsConnection != null) {
                if (eventsConnection.isRunning()) {
                    eventsConnection.stop();
                }
                eventsConnection = null;
            }
            // An existing live manager is reused whatever camera it had; only its camera field is
            // swapped.
            if (liveConnection == null) {
                liveConnection = new SocketManager(type, s, this);
            }
            liveConnection.activity = this;
            liveConnection.camera = s;

            if (!liveConnection.isRunning()) {
                liveConnection.start();
            }
        }
    }


    /**
     * Restarts only connections that are currently running, by stop then start; idle or null ones
     * are left alone.
     */
    protected static void resumeSessions() {
        if (liveConnection != null && liveConnection.isRunning()) {
            liveConnection.stop();
            liveConnection.start();
        }
        if (eventsConnection != null && eventsConnection.isRunning()) {
            eventsConnection.stop();
            eventsConnection.start();
        }
    }

    private static void activateSockets() {
        if (liveConnection != null) {
            liveConnection.setSocketsActive(true);
        }
        if (eventsConnection != null) {
            eventsConnection.setSocketsActive(true);
        }
    }

    private static void deactivateSockets() {
        if (liveConnection != null) {
            liveConnection.setSocketsActive(false);
        }
        if (eventsConnection != null) {
            eventsConnection.setSocketsActive(false);
        }
    }


    protected final void refreshConnectionState() {
        // Captures the old state first so the hooks fire only on transitions. Example: offline
        // false and no network means wasOnline is true and isOnline false, so offline becomes true
        // and onOffline runs once.
        final boolean wasOnline = !offline;
        final boolean wasCellular = ActivityCamera.useCellular;
        boolean isOnline = false;
        try {
            // If the check throws, isOnline stays false and the device is treated as offline.
            isOnline = AppUtils.isNetworkAvailable(this);
        } catch (Exception ex) {
            new StringBuilder("unable to check connection: ").append(ex.toString());
        }
        if (isOnline && !wasOnline) {
            offline = false;
            onOnline();
        }

        if (!isOnline && wasOnline) {
            offline = true;
            onOffline();
        }
        // useCellular is sampled before the availability check and compared afterwards, so
        // onCameraStateChanged fires only when it changed in between.
        if (wasCellular != ActivityCamera.useCellular) {
            onCameraStateChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final long now = System.currentTimeMillis();
        // PauseLength holds the time of the last pause; defaulting to now makes the first resume
        // see a zero gap.
        final long pauseData = AccountManager.instance.prefs.getLong("PauseLength", now);
        final long resumeDat = AccountManager.instance.prefs.getLong("TimeSinceLastResume", now);
        final float movement1 = AccountManager.instance.prefs.getFloat("ImmediateMovement", 0);
        final float movement2 = AccountManager.instance.prefs.getFloat("PastMovement", 0);
        AccountManager.instance.prefs.edit().putLong("TimeSinceLastResume", now).commit();
        AccountManager.instance.prefs.edit().putFloat("ImmediateMovement", 0).commit();
        AccountManager.instance.prefs.edit().putFloat("PastMovement", 0).commit();
        // Integer division means the gap must be at least 2000 ms: a 1999 ms pause gives 1, which
        // is not above 1, so the hook is skipped.
        if ((now - pauseData) / 1000 > 1) {
            onSessionResumed(now, resumeDat, pauseData, movement1, movement2);
        }
        try {
            // Registered on every resume and unregistered in onPause, so a paused activity gets no
            // broadcasts.
            this.connectivityReceiver = new ConnectivityReceiver(this);
            this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            this.registerReceiver(connectivityReceiver, connectivityFilter);
        } catch (Exception ex) {
            new StringBuilder("Failed to register network state receiver: ").append(ex.toString());
        }
        // Stops a leftover worker so no two heartbeats run for one activity.
        if (heartbeatTask != null && heartbeatTask.running) {
            heartbeatTask.stop();
        }
        heartbeatTask = new PeriodicWorker(new HeartbeatCallback(this));
        final PeriodicWorker worker = heartbeatTask;
        // Starts the worker under its lock: running guards a double start, the handler thread and
        // handler are made lazily, and one tickRunnable is posted.
        synchronized (worker.lock) {
            if (!worker.running) {
                worker.running = true;
                if (worker.handlerThread == null) {
                    worker.handlerThread = new HandlerThread(PeriodicWorker.class.getSimpleName());
                    worker.handlerThread.start();
                }
                if (worker.handler == null) {
                    worker.handler = new Handler(worker.handlerThread.getLooper());
                }
                worker.handler.post(worker.tickRunnable);
            }
        }
        UploadScheduler.setForeground(true);
        activateSockets();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            this.unregisterReceiver(this.connectivityReceiver);
        } catch (Exception ex) {
            new StringBuilder("Failed to unregister connectivity monitor: ").append(ex.toString());
        }
        if (heartbeatTask != null) {
            heartbeatTask.stop();
            heartbeatTask = null;
        }
        UploadScheduler.setForeground(false);
        deactivateSockets();
        // Stores the pause time that the next onResume uses to measure the gap.
        AccountManager.instance.prefs.edit().putLong("PauseLength", System.currentTimeMillis()).commit();
    }


    @Override
    protected void onStart() {

        StringBuilder s = new StringBuilder().append("onStart isAppWentToBg ");
        s.append(wentToBackground);

        // Runs before super.onStart, once per return from the background.
        if (wentToBackground) {
            wentToBackground = false;
            getRecorder().addEvent(getRecorder().eventFactory.appEvent("foreground"), true);
            Analytics.logEvent("app_open", (Bundle) null);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop while another of these activities holds focus is a switch between screens, not
        // leaving the app.
        if (!hasWindowFocus) {
            if (!skipNextStop) {
                wentToBackground = true;
                getRecorder().addEvent(getRecorder().eventFactory.appEvent("background"), true);

            } else {
                skipNextStop = false;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        // After a back press, the first focus loss is treated as still focused, so the following
        // onStop does not log a background event.
        if (backPressed)
            if (!hasFocus) {
                backPressed = false;
                hasWindowFocus = true;
            }

        super.onWindowFocusChanged(hasFocus);
    }
    //endregion


    //region live recorder interface


    public final void startRecorderThread() {
        // Reads the field directly, so nothing happens until getRecorder has been called on this
        // activity.
        final MetadataQueue rec = this.recorder;
        if (rec != null) {
            // The old collector is only told to stop through its running flag before init runs and
            // a new Collector starts.
            if (rec.collector != null && rec.collector.running) {
                rec.collector.running = false;
            }
            rec.init();
            rec.collector = rec.new Collector();
            rec.collector.start();
        }
    }

    public final void stopRecorderThread() {
        final MetadataQueue rec = this.recorder;
        if (rec != null) {
            // Only clears the running flag; the collector is not waited for.
            if (rec.collector != null) {
                rec.collector.running = false;
            }
        }
    }

    /**
     * Per-activity reference, but getRecorder fills it with the shared MetadataQueue.INSTANCE.
     */
    private MetadataQueue recorder;

    public final MetadataQueue getRecorder() {
        // Each activity's first call replaces the shared queue's settings with a new
        // DeviceSettingsSync for this phone's device id.
        if (recorder == null) {
            recorder = MetadataQueue.INSTANCE;
            final Device group = new Device();
            group.deviceId = AppUtils.getPhoneUid();
            group.motionThumbsKey = UserSession.instance.logger;
            recorder.settings = new DeviceSettingsSync(group, this);
        }
        return recorder;
    }

    //endregion


}
