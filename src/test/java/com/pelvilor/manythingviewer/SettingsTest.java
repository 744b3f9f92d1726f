package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySetDetectionZones;
import com.pelvilor.manythingviewer.Activities.ActivitySetThreshold;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaskingSurface;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Camera settings, sensitivity and detection zones against the backend stand-in: the screens are
 * opened from the camera list's settings icon and the settings screen's rows, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        ActivityPelvilorActivity.setInitialized();
    }

    /**
     * The log-in screen's steps (ActivityLogIn.LogInTask: viewer login, then the recorder login),
     * then the account's camera list becomes current, as on the way to the camera list
     * (BaseActivity.startActivityInternal with one account).
     */
    private static void logIn(String email, String password) {
        AccountManager.instance.loginType = 1;
        AccountManager.instance.setCredentials(email, password);
        AccountManager.instance.prefsEditor.putString("isLoggedIn", "true").commit();
        assertTrue(AccountManager.instance.login());
        assertTrue(UserSession.instance.login());
        AccountManager.instance.setAccount(AccountManager.instance.accounts.get(AccountManager.instance.userId));
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Lays a list out tall enough to hold all its rows. */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
    }

    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row (a child of the ListView) that shows text. */
    private static View row(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.optionsList);
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The camera list of a logged-in user; its settings icon for the camera named name opens the settings.
     * The list shows the login's cameras at once; the icon is tapped once the list's load has brought the
     * camera's logger and status (the settings are fetched from its logger).
     */
    private ActivitySettingsNew openSettingsFromCameraList(String name) throws Exception {
        ActivityDeviceList list = open(ActivityDeviceList.class, new Intent());
        final View[] item = new View[1];
        await("camera list row " + name, () -> {
            boolean loaded = false;
            for (Device d : new ArrayList<>(AccountManager.instance.devices)) {
                loaded |= name.equals(d.sortKey) && d.motionThumbsKey != null && d.status != null;
            }
            if (!loaded) return false;
            View root = list.findViewById(R.id.deviceList);
            layOut(root);
            View label = findText(root, name);
            if (label == null) return false;
            View v = label;
            while (v.getParent() != root) v = (View) v.getParent();
            item[0] = v;
            return true;
        });
        item[0].findViewById(R.id.imageView1).performClick();
        Intent settings = Screens.awaitStarted(15000);
        assertNotNull("the settings icon opened no screen", settings);
        assertEquals(ActivitySettingsNew.class.getName(), settings.getComponent().getClassName());
        return open(ActivitySettingsNew.class, settings);
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
    }

    private static JsonObject serverSettings(String uidd) {
        synchronized (Backend.get()) {
            return Backend.get().camera(uidd).settings.deepCopy();
        }
    }

    @Test
    public void settingsChangeAndRenameReachTheCamerasServerSettings() throws Exception {
        logIn("alice@viewer.example", "alice-password");
        ActivitySettingsNew settings = openSettingsFromCameraList("Front door");

        // rows follow the keys the camera's settings hold (/getsettings)
        View recordingMode = row(settings, settings.getString(R.string.recording_mode));
        assertNotNull(recordingMode);
        assertEquals(settings.getString(R.string.record_on_motion), summary(recordingMode));
        assertNotNull(row(settings, settings.getString(R.string.send_alert_emails)));
        assertEquals(null, row(settings, settings.getString(R.string.mute_audio)));

        // recording mode -> its choice list -> "Continuous recording"
        recordingMode.performClick();
        Intent choices = Screens.awaitStarted(5000);
        assertEquals(6, choices.getIntExtra("menuScreen", -1));
        ActivitySettingsNew choiceScreen = open(ActivitySettingsNew.class, choices);
        row(choiceScreen, settings.getString(R.string.continuous_recording)).findViewById(R.id.checkBox1).performClick();
        // kept locally in the camera's settings store
        assertEquals(Boolean.FALSE, new DeviceSettingsSync(BaseActivity.getCurrentGroup(), null).getPreferences().getAll().get("RecordOnMotionEnabled"));
        await("continuous recording on the server", () -> !serverSettings("1002.1").get("RecordOnMotionEnabled").getAsBoolean());

        // reading the settings back from the camera's logger gives the new value
        JSONObject back = AccountManager.instance.getSettings(BaseActivity.getCurrentGroup());
        assertFalse(back.getBoolean("RecordOnMotionEnabled"));
        assertEquals(AppUtils.getPhoneUid(), back.getString("LastSetBy"));

        // renaming: the first row's edit box
        EditText name = settings.findViewById(R.id.optionsList).findViewById(R.id.editBox1);
        assertEquals("Front door", name.getText().toString());
        name.setText("Porch");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("renamed on the server", () -> {
            synchronized (Backend.get()) {
                return "Porch".equals(Backend.get().camera("1002.1").phonename)
                        && "Porch".equals(Backend.get().camera("1002.1").settings.get("DeviceName").getAsString());
            }
        });
    }

    /** The recording-mode row, then "Continuous recording" on its choice screen. */
    private static ActivitySettingsNew chooseContinuousRecording(ActivitySettingsNew settings) throws Exception {
        row(settings, settings.getString(R.string.recording_mode)).performClick();
        ActivitySettingsNew choiceScreen = open(ActivitySettingsNew.class, Screens.awaitStarted(5000));
        row(choiceScreen, settings.getString(R.string.continuous_recording)).findViewById(R.id.checkBox1).performClick();
        return choiceScreen;
    }

    @Test
    public void settingsSavedOnOnePhoneComeBackOnAFreshOne() throws Exception {
        logIn("alice@viewer.example", "alice-password");
        ActivitySettingsNew settings = openSettingsFromCameraList("Front door");
        chooseContinuousRecording(settings);
        await("continuous recording on the server", () -> !serverSettings("1002.1").get("RecordOnMotionEnabled").getAsBoolean());

        // another phone: no settings stored for the camera
        CameraController.getPreferences("1002.1-Settings").edit().clear().commit();
        ActivitySettingsNew fresh = openSettingsFromCameraList("Front door");
        await("settings read back", () -> row(fresh, settings.getString(R.string.recording_mode)) != null);
        assertEquals(settings.getString(R.string.continuous_recording), summary(row(fresh, settings.getString(R.string.recording_mode))));
        assertNotNull(row(fresh, settings.getString(R.string.send_alert_emails)));
    }

    @Test
    public void continuousRecordingWithoutSubscriptionIsRefused() throws Exception {
        // the demo account holds no plan: its login says forceRom
        logIn("demo@viewer.example", "DEMO_PASSWORD_PLACEHOLDER");
        ActivitySettingsNew settings = openSettingsFromCameraList("Demo camera");
        ActivitySettingsNew choiceScreen = chooseContinuousRecording(settings);
        ShadowLooper.idleMainLooper();

        DialogFragment refusal = (DialogFragment) choiceScreen.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no refusal shown", refusal);
        assertNotNull(findText(refusal.getView(), settings.getString(R.string.continous_recording_buy_subscription)));
        assertEquals(Boolean.TRUE, new DeviceSettingsSync(BaseActivity.getCurrentGroup(), null).getPreferences().getAll().get("RecordOnMotionEnabled"));
        Thread.sleep(500);
        assertTrue(serverSettings("1001.1").get("RecordOnMotionEnabled").getAsBoolean());
    }

    @Test
    public void renamingTheDemoCameraLeavesNoBusyDialogShowing() throws Exception {
        logIn("demo@viewer.example", "DEMO_PASSWORD_PLACEHOLDER");
        ActivitySettingsNew settings = openSettingsFromCameraList("Demo camera");
        EditText name = settings.findViewById(R.id.optionsList).findViewById(R.id.editBox1);
        assertEquals("Demo camera", name.getText().toString());
        name.setText("Garden");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the demo account's rename is skipped: nothing is sent, and nothing is left to wait for
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("busy dialog left showing", null, settings.getFragmentManager().findFragmentByTag("dialog"));
        synchronized (Backend.get()) {
            assertEquals("Demo camera", Backend.get().camera("1001.1").phonename);
        }
    }

    @Test
    public void sensitivityChosenOnTheSliderIsSavedToTheCamerasSettings() throws Exception {
        logIn("alice@viewer.example", "alice-password");
        ActivitySettingsNew settings = openSettingsFromCameraList("Front door");
        row(settings, settings.getString(R.string.sensitivity_threshold)).performClick();
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivitySetThreshold.class.getName(), next.getComponent().getClassName());
        ActivitySetThreshold threshold = open(ActivitySetThreshold.class, next);
        ShadowLooper.idleMainLooper();
        assertEquals("6", ((TextView) threshold.findViewById(R.id.motionValueText)).getText().toString());

        // the user drags the slider to 85 and lets go: 9
        SeekBar slider = threshold.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(85);
        listener.onStopTrackingTouch(slider);
        assertEquals("9", ((TextView) threshold.findViewById(R.id.motionValueText)).getText().toString());
        await("sensitivity 9 on the server", () -> serverSettings("1002.1").get("MotionSensitivity").getAsInt() == 9);
    }

    @Test
    public void detectionZonesShowTheCamerasStillAndSaveTheMask() throws Exception {
        logIn("alice@viewer.example", "alice-password");
        ActivitySettingsNew settings = openSettingsFromCameraList("Front door");
        row(settings, settings.getString(R.string.detection_zones)).performClick();
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivitySetDetectionZones.class.getName(), next.getComponent().getClassName());
        ActivitySetDetectionZones zones = open(ActivitySetDetectionZones.class, next);

        // the camera's thumbnail is shown while it is asked for a new still
        await("a new still taken", () -> {
            synchronized (Backend.get()) {
                return Backend.get().camera("1002.1").stills.size() == 2;
            }
        });
        await("the thumbnail shown", () -> ((android.widget.ImageView) zones.findViewById(R.id.imageView)).getDrawable() != null);

        // the host's part: the mask's surface is created with a 1000 x 600 canvas (Robolectric's holder has none)
        PelvilorMaskingSurface surface = zones.findViewById(R.id.surfaceView);
        int[] frames = {0};
        Bitmap frame = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                frames[0]++;
                return new Canvas(frame);
            }
        };
        Field held = PelvilorMaskingSurface.class.getDeclaredField("holder");
        held.setAccessible(true);
        held.set(surface, holder);
        surface.surfaceCreated(holder);
        surface.surfaceChanged(holder, PixelFormat.TRANSPARENT, 1000, 600);
        // the screen's settings request ends by loading the mask from the settings again: the drag comes after it
        Field sync = ActivitySetDetectionZones.class.getDeclaredField("deviceSettings");
        sync.setAccessible(true);
        Field request = CameraController.class.getDeclaredField("requestThread");
        request.setAccessible(true);
        ((Thread) request.get(sync.get(zones))).join(15000);

        // a drag from row 2, column 3 (cell 24) to column 4 (cell 25) fills both; each step waits for a drawn frame
        float[][] steps = {{350, 250}, {450, 250}};
        for (int i = 0; i < steps.length; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, steps[i][0], steps[i][1], 0));
            int drawn = frames[0];  // counted after the touch: a frame begun before it may still be drawn
            await("the touched cell drawn", () -> frames[0] > drawn + 1);
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 250, 0));

        // leaving the screen saves the mask held by the camera's settings (cells 1, 2, 11) and the drawn cells back to them
        synchronized (Backend.get()) {
            Backend.get().camera("1002.1").settings.remove("motionGridBack");
        }
        zones.onBackPressed();
        await("the mask on the server", () -> serverSettings("1002.1").has("motionGridBack")
                && "[1,2,11,24,25]".equals(serverSettings("1002.1").get("motionGridBack").toString()));
        surface.surfaceDestroyed(holder);
        assertTrue(ActivitySetDetectionZones.zonesSaved);
    }
}
