package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.timezone.HikvisionSetup2;
import com.pelvilor.manythingrecorder.account.timezone.HttpClient;
import com.pelvilor.manythingrecorder.setup.ProgressListener;
import com.pelvilor.manythingviewer.Activities.ActivityAddDVR;
import com.pelvilor.manythingviewer.Activities.ActivityAddDVRStep2;
import com.pelvilor.manythingviewer.Activities.ActivityAddDVRStep3;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu1;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu2;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;
import com.pelvilor.stubs.camera.Dvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The DVR wizard against the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    Dvr dvr;

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        ActivityPelvilorActivity.setInitialized();
        dvr = new Dvr("DS-7208HQHI-K1", "DS-7208HQHI-K10820180101CCRRC123456789WCVU", "c0:56:e3:11:22:33", "V4.1.70", "build 180529", "dvr-admin-1").start();
        dvr.channels.put(1, "1920*1080P");
        dvr.channels.put(2, "NO VIDEO");
        dvr.channels.put(3, "1280*720P");
    }

    @After
    public void tearDown() {
        dvr.stop();
    }

    ActivitySelectFunction menu;

    /** Installer login -> Install DVR -> skip the speed test -> my account -> the DVR's address and admin password -> Step 2. */
    ActivityAddDVRStep2 logInToDvr(String password) throws Exception {
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        menu = InstallerTest.open(ActivitySelectFunction.class, InstallerTest.logIn("installer@viewer.example", "installer-password"));
        InstallerTest.clickMenuItem(menu, R.string.install_dvr);
        InstallerTest.open(ActivityInstallerManagerMenu1.class, Screens.awaitStarted(2000)).skipButtonPressed(null);
        InstallerTest.open(ActivityInstallerManagerMenu2.class, Screens.awaitStarted(2000)).myAccountButtonPressed(null);
        ActivityAddDVR add = InstallerTest.open(ActivityAddDVR.class, Screens.awaitStarted(2000));
        ((EditText) add.findViewById(R.id.ipAddressEditText)).setText(dvr.address());
        ((EditText) add.findViewById(R.id.portEditText)).setText(Integer.toString(dvr.port()));
        ((EditText) add.findViewById(R.id.passwordEditText)).setText(password);
        add.addDVRContinueButtonPressed(null);
        return InstallerTest.open(ActivityAddDVRStep2.class, Screens.awaitStarted(20000));
    }

    /** Step 3 runs the install; waits for its outcome (the title), waking the install's own waits as they start. */
    static ActivityAddDVRStep3 install(ActivityAddDVRStep2 step2) throws Exception {
        step2.installDVRContinueButtonPressed(null);
        ActivityAddDVRStep3 step3 = InstallerTest.open(ActivityAddDVRStep3.class, Screens.awaitStarted(2000));
        TextView title = step3.findViewById(R.id.text1);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && step3.getString(R.string.installing_please_wait).contentEquals(title.getText()); Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            wakeSleepingSetup();
        }
        ShadowLooper.idleMainLooper();
        return step3;
    }

    /**
     * HikvisionSetup2 waits for the recorder (30 s after the reboot, 80 s to initialise, 70 s after the bootstrap,
     * 3-6 s between checks) with Thread.sleep on its worker threads, and goes on at once when a wait is interrupted
     * (its catch blocks are empty): interrupt the threads sleeping there.
     */
    static void wakeSleepingSetup() {
        for (Thread t : Screens.sleepingIn(HikvisionSetup2.class.getName())) t.interrupt();
    }

    @Test
    public void wrongDvrPasswordShowsItsMessage() throws Exception {
        ActivityAddDVRStep2 step2 = logInToDvr("not-the-password");
        assertEquals(step2.getString(R.string.incorrect_username_password), ((TextView) step2.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, step2.findViewById(R.id.installDVRBackButton).getVisibility());
    }

    @Test
    public void dvrChannelsWithVideoBecomeCamerasOfTheAccount() throws Exception {
        dvr.users.put(2, new String[] {"pelvilor123456", "from-an-earlier-install", "Operator"});
        ActivityAddDVRStep2 step2 = logInToDvr("dvr-admin-1");
        assertEquals("Hikvision 8-channel DVR", ((TextView) step2.findViewById(R.id.model)).getText().toString());
        ActivityAddDVRStep3 step3 = install(step2);
        assertEquals(((TextView) step3.findViewById(R.id.text2)).getText().toString(),
                step3.getString(R.string.success) + "!", ((TextView) step3.findViewById(R.id.text1)).getText().toString());

        // the DVR: its time from NTP, restarted once, a new operator user of the app with rights on the channels (the earlier one removed)
        assertEquals("NTP", dvr.timeMode);
        assertEquals("pool.ntp.org", dvr.ntpServer);
        assertEquals(1, dvr.reboots);
        AccountTest.await(() -> dvr.users.size() == 2, "the earlier install's user removed");
        String[] operator = dvr.users.get(3);
        assertTrue(operator[0].startsWith("pelvilor"));
        assertEquals("Operator", operator[2]);
        assertTrue(dvr.permissions.get(3).contains("<videoChannelPermission><id>3</id>"));

        // the backend: channels 1 and 3 (2 has no video) are live cameras of the account, bootstrapped to the DVR
        State.Account installer = Backend.get().account("installer@viewer.example");
        List<String> names = new ArrayList<>();
        for (State.Camera c : installer.cameras) {
            if (!c.phoneid.startsWith(dvr.longSerial + "@")) continue;
            assertEquals("LIVE", c.status);
            assertEquals(c.serial, c.settings.get("DeviceNumber").getAsString());
            names.add(c.phonename);
        }
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("HIKVISION 789 (01)") && names.contains("HIKVISION 789 (03)"));
        assertEquals(2, Backend.get().state().bootstraps.get("c0:56:e3:11:22:33").getAsJsonObject("payload").getAsJsonArray("devices").size());

        step3.installDVRContinueButtonPressed(null);
        assertEquals(ActivityDeviceList.class.getName(), Screens.awaitStarted(2000).getComponent().getClassName());
        // the installer's camera list (from the menu, which picks the account to show)
        menu.launchDeviceList(null);
        ActivityDeviceList list = InstallerTest.open(ActivityDeviceList.class, Screens.awaitStarted(2000));
        AccountScreensTest.awaitCards(list, 2);
        RecyclerView rv = list.findViewById(R.id.deviceList);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        for (String name : names) {
            assertEquals(list.getString(R.string.online), ((TextView) AccountScreensTest.card(rv, name).findViewById(R.id.state)).getText().toString());
        }
    }

    /**
     * The install of the DVR at this firmware (the backend's deviceSupport gave the target firmware and the cap) as
     * Step 3 runs it, up to its first error; returns the messages shown, the error's last.
     */
    List<String> installUntilError(String firmware, String target, String cap) throws Exception {
        dvr.firmwareVersion = firmware;
        DeviceAccount device = new DeviceAccount();
        device.localAddress = InetAddress.getByName(dvr.address());
        device.height = dvr.port();
        device.adminPassword = "dvr-admin-1";
        device.timeZone = target;
        device.macAddress = cap;
        HikvisionSetup2 flow = new HikvisionSetup2(new HttpClient(device), device);
        List<String> messages = new CopyOnWriteArrayList<>();
        CountDownLatch failed = new CountDownLatch(1);
        flow.listener = new ProgressListener() {
            @Override public void onProgress(float value) {
                if (value < 0) failed.countDown();
            }
            @Override public void onMessage(String key) {
                messages.add(key);
            }
        };
        flow.retry();
        assertTrue(messages.toString(), failed.await(20, TimeUnit.SECONDS));
        return messages;
    }

    @Test
    public void firmwareNewerThanTheCapIsNotInstalledOver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String newer : new String[] {"V5.0.0", "V4.2.0", "V4.1.71"}) {
            List<String> messages = installUntilError(newer, "4.1.70_180529", "4.1.70");
            assertEquals(newer, app.getString(R.string.firmware_version_too_new), messages.get(messages.size() - 1));
        }
        assertEquals("the DVR was left alone", 0, dvr.reboots);
        assertEquals(1, dvr.users.size());
    }

    /** A DVR that reports an empty firmware release date (<firmwareReleasedDate/>) is still checked against the cap. */
    @Test
    public void dvrWithoutFirmwareReleaseDateIsStillCheckedAgainstTheCap() throws Exception {
        dvr.firmwareReleasedDate = "";
        List<String> messages = installUntilError("V5.0.0", "4.1.70_180529", "4.1.70");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firmware_version_too_new), messages.get(messages.size() - 1));
        assertEquals("the DVR was left alone", 0, dvr.reboots);
    }

    /** One channel comes as a single element of the channel list, more as several; none with video stops the install. */
    @Test
    public void dvrWithoutVideoOnAnyChannelAsksForCameras() throws Exception {
        dvr.channels.clear();
        dvr.channels.put(1, "NO VIDEO");
        List<String> messages = installUntilError("V4.1.70", "4.1.70_180529", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_connect_cameras), messages.get(messages.size() - 1));
        dvr.channels.put(2, "NO VIDEO");
        messages = installUntilError("V4.1.70", "4.1.70_180529", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_connect_cameras), messages.get(messages.size() - 1));
        assertEquals(0, dvr.reboots);
    }
}
