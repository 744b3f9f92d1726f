package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingviewer.Activities.ActivityAddIPCameraTutorial;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu1;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu2;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;
import com.pelvilor.stubs.camera.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The installer finds the stand-in IP camera on the LAN and installs it. */
@RunWith(RobolectricTestRunner.class)
public class IpCameraTest {
    Camera camera;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.get().reset();
        InstallerTest.freshProcess();
        ActivityPelvilorActivity.setInitialized();
        camera = new Camera("DS-2CD2042WD-I", "712345678", "V5.5.0", "build 170725", "camera-pass-1").start();
    }

    org.robolectric.android.controller.ActivityController<ActivityIPCameraDiscovery> running;

    @After
    public void tearDown() {
        if (running != null) running.pause().stop().destroy();
        camera.stop();
    }

    /** The phone is on the camera's Wi-Fi: connected, with a DHCP lease in the camera's subnet. */
    static void onCameraWifi(String bssid) throws Exception {
        InstallerTest.joinWifi(bssid);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the phone is 127.0.0.1 (an address that an interface holds), the camera 127.0.0.N: one /8 subnet
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 1 << 24;
        dhcp.gateway = 127 | 1 << 24;
        dhcp.netmask = 0xff;
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Installer login -> manage cameras -> skip the speed test -> my account: the discovery screen, scanning. */
    static org.robolectric.android.controller.ActivityController<ActivityIPCameraDiscovery> openDiscovery() throws Exception {
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true)
                .putString("SITE_SURVEY_SSID", "a4:2b:b0:11:22:33").commit();
        ActivitySelectFunction main = InstallerTest.open(ActivitySelectFunction.class, InstallerTest.logIn("installer@viewer.example", "installer-password"));
        InstallerTest.clickMenuItem(main, R.string.manage_cameras);
        ActivityInstallerManagerMenu1 menu1 = InstallerTest.open(ActivityInstallerManagerMenu1.class, Screens.awaitStarted(2000));
        menu1.skipButtonPressed(null);
        ActivityInstallerManagerMenu2 menu2 = InstallerTest.open(ActivityInstallerManagerMenu2.class, Screens.awaitStarted(2000));
        menu2.myAccountButtonPressed(null);
        android.content.Intent intent = Screens.awaitStarted(2000);
        assertEquals(ActivityIPCameraDiscovery.class.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(ActivityIPCameraDiscovery.class, intent).setup();
    }

    static DeviceAccount awaitRow(ListView list, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (list.getAdapter().getCount() > 0 && ((DeviceAccount) list.getAdapter().getItem(0)).isRecording) {
                return (DeviceAccount) list.getAdapter().getItem(0);
            }
        }
        return null;
    }

    /** The discovery screen's tutorial: its first step lists the supported cameras from the vendor's list. */
    @Test
    public void tutorialListsSupportedCameras() throws Exception {
        running = openDiscovery();
        assertTrue(running.get().findViewById(R.id.tutorialEndContinueButton).performClick());
        ListView list = InstallerTest.open(ActivityAddIPCameraTutorial.class, Screens.awaitStarted(2000)).findViewById(R.id.listView1);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && list.getAdapter() == null; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Hikvision " + camera.model, list.getAdapter().getItem(0));
    }

    /** Manage cameras of an installer's subscriber opens the screen unscanned; a touch on the scan words does the scan button's job (no survey yet: the site survey). */
    @Test
    public void touchOnScanWordsStartsTheSiteSurvey() throws Exception {
        onCameraWifi("a4:2b:b0:11:22:33");
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        ActivitySelectFunction main = InstallerTest.open(ActivitySelectFunction.class, InstallerTest.logIn("carol@viewer.example", "carol-password"));
        InstallerTest.clickMenuItem(main, R.string.manage_cameras);
        running = org.robolectric.Robolectric.buildActivity(ActivityIPCameraDiscovery.class, Screens.awaitStarted(2000)).setup();
        AccountTest.frame();
        AccountScreensTest.touchWords(running.get().findViewById(R.id.scanNetworkText));
        Intent next = Screens.awaitStarted(2000);
        assertNotNull("the touch started nothing", next);
        assertEquals(ActivitySiteSurvey.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void discoveredCameraIsInstalledIntoTheAccount() throws Exception {
        onCameraWifi("a4:2b:b0:11:22:33");
        // the password this installer's cameras were given (kept by earlier installs)
        KeyStoreCipher.putEncryptedString(RuntimeEnvironment.getApplication(), "camera-pass-1", "THIRD_PARTY_DEVICE_PASSWORD", AccountManager.instance.prefsEditor);
        running = openDiscovery();
        ActivityIPCameraDiscovery discovery = running.get();
        ListView list = discovery.findViewById(R.id.thirdPartyDeviceList);
        DeviceAccount found = awaitRow(list, 20000);
        assertNotNull("the camera was not listed as supported", found);
        assertEquals("HIKVISION", found.storagePath);
        assertEquals("DS-2CD2042WD-I712345678", found.phoneId);
        assertEquals(camera.port(), found.height);

        list.performItemClick(list.getChildAt(0), 0, 0);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && found.frameRate >= 0 && !found.isRegistered; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(found.wifiSsid, 100, found.frameRate);
        assertTrue(found.isRegistered);
        State.Account installer = Backend.get().state().byEmail("installer@viewer.example");
        State.Camera installed = null;
        for (State.Camera c : installer.cameras) if (found.phoneId.equals(c.phoneid)) installed = c;
        assertNotNull("not registered on the backend", installed);
        assertEquals("ipcam201701", installed.deviceType);
        assertEquals("HIKVISION 678", installed.phonename);
        assertEquals("LIVE", installed.status);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && installer.deviceGroups.isEmpty(); Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(installer.deviceGroups.containsKey("a4:2b:b0:11:22:33"));
    }
}
