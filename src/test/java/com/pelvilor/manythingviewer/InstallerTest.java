package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu1;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu2;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivitySelectSubscriber;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivitySelectSubscriberEnterPassword;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.google.gson.JsonObject;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.stubs.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** The installer account's menus, installing for a subscriber, the site survey and the installer tutorial. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        ActivityPelvilorActivity.setInitialized();
        ActivitySiteSurvey.fromInstaller = false;
    }

    /**
     * The singletons as a fresh process has them: Robolectric keeps a sandbox's statics from test to test,
     * and AccountManager's prefs would still be the previous test's application's.
     */
    static void freshProcess() throws Exception {
        Screens.freshProcess();
    }

    /** Logs in on the login screen as a user does; returns the screen it opens. */
    static Intent logIn(String email, String password) throws Exception {
        ActivityLogIn login = Robolectric.buildActivity(ActivityLogIn.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.loginClick(null);
        Intent next = Screens.awaitStarted(20000);
        assertNotNull("the login opened no screen", next);
        return next;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("no screen opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void clickMenuItem(Activity menu, int label) {
        ListView list = menu.findViewById(R.id.optionList);
        String text = menu.getString(label);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            String title = ((android.widget.TextView) row.findViewById(R.id.textView1)).getText().toString();
            if (text.equals(title)) {
                row.performClick();
                return;
            }
            items.append(" [").append(title).append(']');
        }
        throw new AssertionError("no menu item " + text + " in" + items);
    }

    @Test
    public void installerMenusOpenTheirScreens() throws Exception {
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        Activity main = open(ActivitySelectFunction.class, logIn("installer@viewer.example", "installer-password"));
        assertEquals(1, AccountManager.instance.installerUsers.length());

        clickMenuItem(main, R.string.manage_cameras);
        Activity menu1 = open(ActivityInstallerManagerMenu1.class, Screens.awaitStarted(2000));
        ((ActivityInstallerManagerMenu1) menu1).testNetworkSpeedButtonPressed(null);
        assertEquals(ActivitySiteSurvey.class.getName(), Screens.awaitStarted(2000).getComponent().getClassName());
        assertTrue(ActivitySiteSurvey.fromInstaller);
        ActivitySiteSurvey.fromInstaller = false;

        ((ActivityInstallerManagerMenu1) menu1).skipButtonPressed(null);
        ActivityInstallerManagerMenu2 menu2 = open(ActivityInstallerManagerMenu2.class, Screens.awaitStarted(2000));
        menu2.subscriberButtonPressed(null);
        assertEquals(ActivitySelectSubscriber.class.getName(), Screens.awaitStarted(2000).getComponent().getClassName());
        menu2.myAccountButtonPressed(null);
        Intent discovery = Screens.awaitStarted(2000);
        assertEquals(ActivityIPCameraDiscovery.class.getName(), discovery.getComponent().getClassName());
        assertTrue(discovery.getBooleanExtra("LAUNCH_FLAG", false));
    }

    /** Taps the row at position of a laid-out RecyclerView as a finger does. */
    static void tap(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Installer -> subscriber list -> subscriber's password: the program logs in as the chosen subscriber. */
    static ActivitySelectSubscriberEnterPassword choseSubscriber() throws Exception {
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        logIn("installer@viewer.example", "installer-password");
        ActivitySelectSubscriber select = Robolectric.buildActivity(ActivitySelectSubscriber.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySelectSubscriber.class)).setup().get();
        ShadowLooper.idleMainLooper();
        tap((RecyclerView) select.findViewById(R.id.subscribersRecyclerView), 0);
        ActivitySelectSubscriberEnterPassword enter = open(ActivitySelectSubscriberEnterPassword.class, Screens.awaitStarted(2000));
        assertEquals("carol@viewer.example", AccountManager.instance.selectedSubscriberEmail);
        return enter;
    }

    @Test
    public void installForSubscriberLogsTheSubscriberIn() throws Exception {
        ActivitySelectSubscriberEnterPassword enter = choseSubscriber();
        ((EditText) enter.findViewById(R.id.subscriberPassword)).setText("carol-password");
        enter.subscriberPasswordContinueButtonPressed(null);
        Intent next = Screens.awaitStarted(20000);
        assertNotNull(next);
        assertEquals(ActivityIPCameraDiscovery.class.getName(), next.getComponent().getClassName());
        assertEquals("carol@viewer.example", AccountManager.instance.email);
        assertTrue(AccountManager.instance.sendEmails);
        assertTrue(UserSession.instance.userId, UserSession.instance.userId.startsWith("1004."));
        assertEquals("installer@viewer.example", AccountManager.instance.previousEmail);
    }

    @Test
    public void wrongSubscriberPasswordReturnsToTheInstaller() throws Exception {
        ActivitySelectSubscriberEnterPassword enter = choseSubscriber();
        ((EditText) enter.findViewById(R.id.subscriberPassword)).setText("not-carols-password");
        enter.subscriberPasswordContinueButtonPressed(null);
        MessageDialog error = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && error == null; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            android.app.Fragment f = enter.getFragmentManager().findFragmentByTag("dialog");
            if (f instanceof MessageDialog && ((MessageDialog) f).getArguments().getInt("type") == 0) error = (MessageDialog) f;
        }
        assertNotNull("no error shown", error);
        assertEquals(enter.getString(R.string.unknown_email_password), error.getArguments().getString("content"));
        String token = AccountManager.instance.authToken;
        error.view.findViewById(R.id.edit_name).performClick();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && token.equals(AccountManager.instance.authToken); Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("installer@viewer.example", AccountManager.instance.email);
        assertEquals("i", AccountManager.instance.managementType);
        assertEquals(null, Screens.awaitStarted(1000));
    }

    /** Connects Robolectric's Wi-Fi to an access point with this BSSID. */
    static void joinWifi(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf(info).setSSID("\"shop-wifi\"");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void siteSurveyUploadsToS3AndSavesItsResults() throws Exception {
        joinWifi("a4:2b:b0:11:22:33");
        AccountManager.instance.prefsEditor.putBoolean("tutorialScreenViewed", true).commit();
        Activity main = open(ActivitySelectFunction.class, logIn("installer@viewer.example", "installer-password"));
        clickMenuItem(main, R.string.manage_cameras);
        ActivityInstallerManagerMenu1 menu1 = open(ActivityInstallerManagerMenu1.class, Screens.awaitStarted(2000));
        menu1.testNetworkSpeedButtonPressed(null);
        Intent surveyIntent = Screens.awaitStarted(2000);
        assertEquals(ActivitySiteSurvey.class.getName(), surveyIntent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ActivitySiteSurvey> running =
                Robolectric.buildActivity(ActivitySiteSurvey.class, surveyIntent).setup();
        try {
            surveyRuns(running.get());
        } finally {
            running.pause().stop().destroy();
        }
    }

    private static void surveyRuns(ActivitySiteSurvey survey) throws Exception {

        SharedPreferences prefs = AccountManager.instance.prefs;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && prefs.getString("SITE_SURVEY_MAX_LOW", null) == null; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("a4:2b:b0:11:22:33", prefs.getString("SITE_SURVEY_SSID", null));
        double kbps = Double.parseDouble(prefs.getString("SITE_SURVEY_KBPS", "0"));
        assertTrue(kbps > 0);
        assertEquals((int) kbps / 400, Integer.parseInt(prefs.getString("SITE_SURVEY_MAX_HIGH", null)));
        assertEquals((int) kbps / 160, Integer.parseInt(prefs.getString("SITE_SURVEY_MAX_LOW", null)));
        assertEquals(Integer.toString((int) kbps / 400),
                ((android.widget.TextView) survey.findViewById(R.id.resultsHighFramerateValue)).getText().toString());
        // the bucket holds the last (largest) test file, under the recorder login's uid, signed by its policy
        assertEquals(1, Backend.get().state().uploads.size());
        String key = Backend.get().state().uploads.keySet().iterator().next();
        assertTrue(key, key.startsWith(UserSession.instance.userId + "/"));
        JsonObject upload = Backend.get().state().uploads.get(key);
        assertEquals(307200, upload.get("size").getAsInt());
        assertEquals("video/mp4", upload.get("contentType").getAsString());

        // a finger on the Continue words (Back, from the installer's menu) where the screen shows them
        AccountScreensTest.touchWords(survey.findViewById(R.id.continueText));
        Intent next = Screens.awaitStarted(2000);
        assertNotNull("a touch on the Continue words did nothing", next);
        assertEquals(ActivityInstallerManagerMenu1.class.getName(), next.getComponent().getClassName());
        assertTrue(!ActivitySiteSurvey.fromInstaller);
    }

    @Test
    public void installerTutorialShowsAtFirstLoginUntilSkipped() throws Exception {
        InstallerTutorialActivity tutorial = open(InstallerTutorialActivity.class, logIn("installer@viewer.example", "installer-password"));
        ViewPager pager = tutorial.findViewById(R.id.installerTutorialViewPager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
        }
        tutorial.findViewById(R.id.skipTextView).performClick();
        Activity main = open(ActivitySelectFunction.class, Screens.awaitStarted(2000));
        clickMenuItem(main, R.string.installer_intro);
        assertEquals(InstallerTutorialActivity.class.getName(), Screens.awaitStarted(2000).getComponent().getClassName());
        // viewed: the next login goes straight to the main menu
        assertEquals(ActivitySelectFunction.class.getName(),
                logIn("installer@viewer.example", "installer-password").getComponent().getClassName());
    }
}
