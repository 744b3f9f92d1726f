package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.FCMMessagingService;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.PelvilorADMMessageHandler;
import com.pelvilor.manythingviewer.Classes.PushNotifier;
import com.pelvilor.manythingrecorder.support.SocketManager;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;
import com.pelvilor.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** Push registration, push messages and the realtime event stream. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String ALICE = "alice@viewer.example";
    private static final String FRONT_DOOR = "1002.1";

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        // as the launcher does at the program's start; a user who has seen the tutorial
        UserSession.instance.userId = AppUtils.getPhoneUid();
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        // the host's part: a phone with Google Play services
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @After
    public void tearDown() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (Exception ignored) {
                // already finished
            }
        }
        Screens.settle();
        for (String name : new String[] {"liveConnection", "eventsConnection"}) {
            SocketManager connection = (SocketManager) Screens.getStatic(BaseActivity.class, name);
            if (connection != null) connection.stop();
            Screens.setStatic(BaseActivity.class, name, null);
        }
    }

    /** After login the Firebase token goes once to /createandroid; a login with the same token sends nothing, a new token is sent. */
    @Test
    public void loginRegistersPushTokenOnceAndAgainWhenItChanges() throws Exception {
        logIn(ALICE, "alice-password");
        JsonObject reg = await("the push registration", () -> registration(ALICE));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), reg.get("regid").getAsString());
        assertEquals("google", reg.get("type").getAsString());
        assertEquals(UserSession.instance.userId, reg.get("uid").getAsString());

        synchronized (Backend.get()) {
            Backend.get().account(ALICE).push.clear();
        }
        logIn(ALICE, "alice-password");
        Thread.sleep(1500);
        assertEquals(null, registration(ALICE));

        runService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "refreshed-token"));
        await("the new token", () -> {
            JsonObject r = registration(ALICE);
            return r != null && r.get("regid").getAsString().equals("refreshed-token") ? r : null;
        });
    }

    /** A new event pushes a notification for the camera; its tap opens the launcher, which routes to that camera's screen. */
    @Test
    public void eventPushShowsNotificationWhoseTapOpensTheCamera() throws Exception {
        logIn(ALICE, "alice-password");
        await("the push registration", () -> registration(ALICE));

        Backend.get().addAlert(FRONT_DOOR, "motion");
        runService(awaitService(i -> FirebaseMessagingService.ACTION_MESSAGING_EVENT.equals(i.getAction())));
        Notification n = await("the notification", () -> notifications().getNotification(1));
        assertEquals("Motion detected by Front door", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(FRONT_DOOR, tap.getStringExtra("pushNotification"));

        // a message for another user's camera shows nothing
        ServiceController<FCMMessagingService> other = runService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("u", "1004.1").putExtra("alert", "Motion detected by Shop floor"));
        await("the other message handled", () -> shadowOf(other.get()).isStoppedBySelf() ? true : null);
        assertEquals(1, PushNotifier.notificationCount);

        // the tap: the launcher with the extra; the program then opens screens up to the camera's
        open(ActivityMainActivity.class, tap);
        for (int i = 0; i < 4; i++) {
            Intent next = Screens.awaitStarted(20000);
            assertNotNull("no screen after " + i, next);
            if (next.getComponent().getClassName().equals(ActivityCoverFlowStream.class.getName())) {
                ActivityCoverFlowStream screen = open(ActivityCoverFlowStream.class, next);
                assertEquals(FRONT_DOOR, BaseActivity.getCurrentGroup().deviceId);
                // the open camera screen shows the next event as the live stream brings it
                await("the live stream", () -> Backend.get().listeners("live", FRONT_DOOR) > 0 ? true : null);
                long id = Backend.get().addAlert(FRONT_DOOR, "motion").get("id").getAsLong();
                Field events = ActivityCoverFlowStream.class.getDeclaredField("events");
                events.setAccessible(true);
                await("the new event in the list", () -> {
                    List<Clip> listed = (List<Clip>) events.get(screen);  // the screen builds its list on the main thread
                    if (listed != null) for (Clip c : new ArrayList<>(listed)) if (c.alertId == id) return c;
                    return null;
                });
                return;
            }
            open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        throw new AssertionError("the camera's screen was not opened");
    }

    /** Registration and push messages on an Amazon device, where the code chooses Amazon Device Messaging: the ADM id is registered and the push comes through ADM. */
    @Test
    public void amazonDeviceRegistersAdmIdAndGetsPushThroughAdm() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        logIn(ALICE, "alice-password");
        // the ADM broadcast reached the app's receiver, which started the handler service: the host runs it
        runAdm(awaitService(PelvilorADMMessageHandler.class));
        JsonObject reg = await("the push registration", () -> registration(ALICE));
        assertEquals("amazon", reg.get("type").getAsString());
        assertEquals(new ADM(RuntimeEnvironment.getApplication()).getRegistrationId(), reg.get("regid").getAsString());

        Backend.get().addAlert(FRONT_DOOR, "audio");
        runAdm(awaitService(PelvilorADMMessageHandler.class));
        Notification n = await("the notification", () -> notifications().getNotification(1));
        assertEquals("Sound detected by Front door", shadowOf(n).getContentText().toString());
    }

    /** On the camera list, the live stream brings a camera's status change and its new event. */
    @Test
    public void cameraListHearsStatusAndNewEventOverTheLiveStream() throws Exception {
        logIn(ALICE, "alice-password");
        Device camera = openCameraList();
        await("the live stream", () -> Backend.get().listeners("live", FRONT_DOOR) > 0 ? true : null);

        Backend.get().setStatus(FRONT_DOOR, "OFFLINE");
        await("the status change", () -> camera.status == Device.Status.OFFLINE ? true : null);

        long id = Backend.get().addAlert(FRONT_DOOR, "motion").get("id").getAsLong();
        await("the new event", () -> {
            synchronized (camera.clips) {
                for (Clip c : camera.clips) if (c.alertId == id) return c;
            }
            return null;
        });
    }

    /** The settings screen of a camera hears a setting that another device changed, over the events stream. */
    @Test
    public void settingsScreenHearsChangedSettingOverTheEventsStream() throws Exception {
        logIn(ALICE, "alice-password");
        Device camera = openCameraList();
        // as the list's settings button does for this camera
        BaseActivity.setCurrentGroup(camera);
        ActivitySettingsNew settings = open(ActivitySettingsNew.class, new Intent().putExtra("menuScreen", 0));
        await("the events stream", () -> Backend.get().listeners("events", FRONT_DOOR) > 0 ? true : null);

        Backend.get().changeSetting(FRONT_DOOR, "MotionSensitivity", "9");
        Field session = ActivitySettingsNew.class.getDeclaredField("cameraSession");
        session.setAccessible(true);
        DeviceSettingsSync sync = (DeviceSettingsSync) session.get(settings);
        await("the changed setting", () -> "9".equals(AppUtils.getStringPreference("MotionSensitivity", sync.getPreferences(), "")) ? true : null);
    }

    // ---- helpers ----

    /** Main menu -> the camera list (one account: SelectUser opens the list); waits for Front door with its logger. */
    private Device openCameraList() throws Exception {
        open(ActivitySelectFunction.class, null).findViewById(R.id.continueButton).performClick();
        Intent list = Screens.awaitStarted(10000);
        assertEquals(ActivityDeviceList.class.getName(), list.getComponent().getClassName());
        open(ActivityDeviceList.class, list);
        return await("the camera", () -> {
            Device d = find(FRONT_DOOR);
            return d != null && d.motionThumbsKey != null ? d : null;
        });
    }

    private void logIn(String email, String password) throws Exception {
        ActivityLogIn login = open(ActivityLogIn.class, null);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        button((ViewGroup) login.findViewById(android.R.id.content)).performClick();
        Intent next = Screens.awaitStarted(20000);
        assertEquals(ActivitySelectFunction.class.getName(), next.getComponent().getClassName());
    }

    private static View button(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button) return v;
            if (v instanceof ViewGroup && button((ViewGroup) v) != null) return button((ViewGroup) v);
        }
        return null;
    }

    /** The host starting a service with intent. */
    private static ServiceController<FCMMessagingService> runService(Intent intent) {
        ServiceController<FCMMessagingService> c = Robolectric.buildService(FCMMessagingService.class, intent).create();
        c.startCommand(0, 1);
        return c;
    }

    /** The next service the program asked the host to start that matches. */
    private static Intent awaitService(Predicate<Intent> match) throws Exception {
        return await("a service start", () -> {
            Intent i;
            do {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (i != null && !match.test(i));
            return i;
        });
    }

    private static Intent awaitService(Class<?> type) throws Exception {
        return awaitService(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    private static void runAdm(Intent intent) {
        Robolectric.buildService(PelvilorADMMessageHandler.class, intent).create().startCommand(0, 1);
    }

    private static JsonObject registration(String email) {
        synchronized (Backend.get()) {
            State.Account a = Backend.get().account(email);
            return a.push.isEmpty() ? null : a.push.values().iterator().next().deepCopy();
        }
    }

    private static Device find(String uidd) {
        for (Device d : new ArrayList<>(AccountManager.instance.devices)) if (uidd.equals(d.deviceId)) return d;
        return null;
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static <T> T await(String what, Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            T v = check.call();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup().get();
    }



}
