package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingviewer.Activities.ActivityAccount;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraChangePassword;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivityResetPassword;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;
import com.pelvilor.stubs.camera.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The installer changes an installed camera's password from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class IpCameraPasswordTest {
    Camera camera;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.get().reset();
        InstallerTest.freshProcess();
        ActivityPelvilorActivity.setInitialized();
        camera = new Camera("DS-2CD2042WD-I", "712345678", "V5.5.0", "build 170725", "camera-pass-1").start();
        // the camera was installed on the installer's account earlier
        State.Account installer = Backend.get().state().byEmail("installer@viewer.example");
        State.Camera c = new State.Camera();
        c.serial = "7";
        c.uidd = installer.id + ".7";
        c.phoneid = camera.model + camera.serial;
        c.phonename = "HIKVISION 678";
        c.deviceType = "ipcam201701";
        c.streamname = installer.id + "_7";
        c.logger = Backend.get().state().logger;
        c.wowza = Backend.get().state().wowza;
        c.status = "LIVE";
        installer.cameras.add(c);
    }

    org.robolectric.android.controller.ActivityController<ActivityIPCameraChangePassword> running;

    @After
    public void tearDown() {
        if (running != null) running.pause().stop().destroy();
        camera.stop();
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Types the old and the new password and presses reset. */
    static void change(ActivityResetPassword reset, String old, String now) throws Exception {
        ((EditText) reset.findViewById(R.id.currentPassword)).setText(old);
        ((EditText) reset.findViewById(R.id.newPassword)).setText(now);
        ((EditText) reset.findViewById(R.id.repeatNewPassword)).setText(now);
        reset.resetPassword(null);
    }

    @Test
    public void cameraPasswordChangesAndTheOldOneIsRefused() throws Exception {
        IpCameraTest.onCameraWifi("a4:2b:b0:11:22:33");
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        ActivitySelectFunction main = InstallerTest.open(ActivitySelectFunction.class, InstallerTest.logIn("installer@viewer.example", "installer-password"));
        // the installer looks at the camera list first, then opens account and support
        main.launchDeviceList(null);
        assertNotNull(Screens.awaitStarted(2000));
        InstallerTest.clickMenuItem(main, R.string.account_and_support);
        ActivityAccount account = InstallerTest.open(ActivityAccount.class, Screens.awaitStarted(2000));
        account.openResetPasswordScreen(null);
        ActivityResetPassword start = InstallerTest.open(ActivityResetPassword.class, Screens.awaitStarted(2000));
        start.launchCameraReset(null);
        Intent scan = Screens.awaitStarted(2000);
        assertEquals(ActivityIPCameraChangePassword.class.getName(), scan.getComponent().getClassName());
        running = Robolectric.buildActivity(ActivityIPCameraChangePassword.class, scan).setup();
        ActivityIPCameraChangePassword chooser = running.get();

        ListView list = chooser.findViewById(R.id.thirdPartyDeviceList);
        DeviceAccount found = null;
        for (long end = System.currentTimeMillis() + 20000; found == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (list.getAdapter().getCount() > 0 && ((DeviceAccount) list.getAdapter().getItem(0)).isRegistered) {
                found = (DeviceAccount) list.getAdapter().getItem(0);
            }
        }
        assertNotNull("the installed camera was not listed as installed", found);
        ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.toggle)).setChecked(true);
        touch(chooser.findViewById(R.id.rightButtonHolder));
        Intent next = Screens.awaitStarted(2000);
        assertEquals(1, next.getIntExtra("ResetModeKey", 0));
        ActivityResetPassword reset = InstallerTest.open(ActivityResetPassword.class, next);

        change(reset, "camera-pass-1", "camera-pass-2");
        assertEquals(reset.getString(R.string.password_successfully_changed_cameras), AccountTest.awaitDialog(reset));
        assertEquals("camera-pass-2", camera.password);
        assertEquals("camera-pass-2", found.adminPassword);

        // the old password no longer opens the camera
        found.isSelected = true;
        change(reset, "camera-pass-1", "camera-pass-3");
        assertEquals(reset.getString(R.string.password_could_not_be_changed), AccountTest.awaitDialog(reset));
        assertEquals("camera-pass-2", camera.password);
        assertTrue(found.isSelected);
    }
}
