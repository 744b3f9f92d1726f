package com.pelvilor.manythingviewer;

import static com.pelvilor.manythingviewer.Screens.freshProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.support.SocketManager;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityAccount;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivityRegister;
import com.pelvilor.manythingviewer.Activities.ActivityResetPassword;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The account shell against the backend stand-in: register, log in, demo, saved login, account and password, log out (jobs 1-4, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
    }

    @After
    public void tearDown() throws Exception {
        closeAll(opened);
        leaveNoLogin();
    }

    /** 1: Welcome -> Register; a new e-mail lands on the main menu, logged in on both sides; a taken one shows the server's error. */
    @Test
    public void registerNewAccountOpensMainMenuAndTakenEmailShowsServerError() throws Exception {
        ActivityWelcomeScreen welcome = launch(opened);
        clickText(welcome, "Register");
        ActivityRegister register = open(ActivityRegister.class, next(ActivityRegister.class), opened);
        type(register, R.id.username, "alice@viewer.example");
        type(register, R.id.password, "new-password-1");
        clickText(register, "Register");
        assertEquals("Sorry, this email address is already registered", awaitDialog(register));

        type(register, R.id.username, "dora@viewer.example");
        clickText(register, "Register");
        open(ActivitySelectFunction.class, next(ActivitySelectFunction.class), opened);
        State.Account dora = Backend.get().account("dora@viewer.example");
        assertNotNull("the server holds the new account", dora);
        assertEquals(dora.id, AccountManager.instance.userId);
        assertEquals("this phone is registered under the account", dora.id, AppUtils.getPhoneUid().split("\\.")[0]);
        assertEquals("the recorder side logged in", dora.id + "_1", UserSession.instance.streamName);
        assertEquals("true", AccountManager.instance.prefs.getString("isLoggedIn", ""));
    }

    /** 2: Welcome -> LogIn: too-short and wrong passwords show their messages; the right one opens the main menu. */
    @Test
    public void logInChecksFieldsAndPasswordThenOpensMainMenu() throws Exception {
        ActivityWelcomeScreen welcome = launch(opened);
        clickText(welcome, "Login");
        ActivityLogIn login = open(ActivityLogIn.class, next(ActivityLogIn.class), opened);
        type(login, R.id.username, "alice@viewer.example");
        type(login, R.id.password, "short");
        clickText(login, "Log in");
        assertEquals(login.getString(R.string.password_8_characters_length), awaitDialog(login));

        type(login, R.id.password, "wrong-password");
        clickText(login, "Log in");
        assertEquals(login.getString(R.string.unknown_email_password), awaitDialog(login));

        type(login, R.id.password, "alice-password");
        clickText(login, "Log in");
        open(ActivitySelectFunction.class, next(ActivitySelectFunction.class), opened);
        assertEquals("1002", AccountManager.instance.userId);
        assertEquals(Backend.get().account("alice@viewer.example").cameras.size(), AccountManager.instance.accounts.get("1002").cameras.size());
    }

    /** 2: an installer's first login in English opens the installer tutorial. */
    @Test
    public void firstInstallerLoginOpensInstallerTutorial() throws Exception {
        clickText(launch(opened), "Login");
        ActivityLogIn login = open(ActivityLogIn.class, next(ActivityLogIn.class), opened);
        type(login, R.id.username, "installer@viewer.example");
        type(login, R.id.password, "installer-password");
        clickText(login, "Log in");
        next(InstallerTutorialActivity.class);
        assertEquals("Bob Installer", AccountManager.instance.installerName);
        assertEquals("1004", AccountManager.instance.installerUsers.getJSONObject(0).getString("uid"));
    }

    /** 3: the demo button logs in to the demo account and opens its camera list. */
    @Test
    public void demoLoginOpensDemoCameras() throws Exception {
        ActivityWelcomeScreen welcome = launch(opened);
        clickText(welcome, "Demo");
        next(ActivityDeviceList.class);
        assertTrue(AppUtils.isDemoAccount());
        assertEquals("Demo camera", AccountManager.instance.devices.get(0).sortKey);
    }

    /** 4: the launcher logs in again with the saved e-mail and KeyStoreCipher-kept password and opens the camera list. */
    @Test
    public void savedLoginIsRestoredAtStart() throws Exception {
        savedLogin("alice@viewer.example", "alice-password", 1);
        open(ActivityMainActivity.class, null, opened);
        next(ActivityDeviceList.class);
        assertEquals("1002", AccountManager.instance.userId);
        assertTrue(AccountManager.instance.hasValidToken());
        assertEquals("1002", AccountManager.instance.getCurrentAccount().selectedId);
    }

    /** 8: account details, change password: a wrong old password is refused, the new one works at the next start. */
    @Test
    public void accountDetailsAndChangePassword() throws Exception {
        savedLogin("installer@viewer.example", "installer-password", 1);
        ActivitySelectFunction menu = AccountScreensTest.menu(opened);
        AccountScreensTest.clickRow(menu, menu.getString(R.string.account_and_support));
        ActivityAccount account = open(ActivityAccount.class, next(ActivityAccount.class), opened);
        assertEquals("Username: installer@viewer.example", text(account, R.id.accountName));
        assertEquals("Bob Installer", text(account, R.id.installerName));
        assertEquals("T: +44 20 7946 0000", text(account, R.id.installerTelephone));
        clickText(account, "Change password");
        ActivityResetPassword reset = open(ActivityResetPassword.class, next(ActivityResetPassword.class), opened);
        type(reset, R.id.currentPassword, "not-my-password");
        type(reset, R.id.newPassword, "installer-new-1");
        type(reset, R.id.repeatNewPassword, "installer-new-1");
        clickText(reset, "Reset password");
        assertEquals(reset.getString(R.string.unknown_user_password), awaitDialog(reset));
        assertEquals("installer-password", Backend.get().account("installer@viewer.example").password);

        type(reset, R.id.currentPassword, "installer-password");
        type(reset, R.id.newPassword, "installer-new-1");
        type(reset, R.id.repeatNewPassword, "installer-new-1");
        clickText(reset, "Reset password");
        MessageDialog confirm = reset.dialog;
        assertEquals(22, confirm.getArguments().getInt("type"));
        reset.dialog = null;
        confirm.dismissListener.onResult(0);
        assertEquals(reset.getString(R.string.password_changed_successfully), awaitDialog(reset));
        assertEquals("installer-new-1", Backend.get().account("installer@viewer.example").password);

        closeAll(opened);
        freshProcess();
        open(ActivityMainActivity.class, null, opened);
        next(ActivityDeviceList.class);
        assertEquals("1003", AccountManager.instance.userId);
        assertTrue("logged in with the new password", AccountManager.instance.hasValidToken());
    }

    /**
     * 9: on a screen of the signed-in app the heartbeat ticks, the token watchdog logs in again near the token's end,
     * the connectivity receiver switches the list to offline and back; log out ends on the welcome screen, also at the next start.
     */
    @Test
    public void watchdogConnectivityHeartbeatAndLogOut() throws Exception {
        savedLogin("alice@viewer.example", "alice-password", 1);
        long t0 = System.currentTimeMillis();
        open(ActivityMainActivity.class, null, opened);
        ActivityDeviceList list = open(ActivityDeviceList.class, next(ActivityDeviceList.class), opened);
        AccountScreensTest.awaitCards(list, 2);

        String old = Base64.encodeToString(("a:" + (t0 / 1000 - 3500) + ":3600").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "*old";
        AccountManager.instance.authToken = old;
        assertFalse(AccountManager.instance.hasValidToken());
        await(() -> !old.equals(AccountManager.instance.authToken) && AccountManager.instance.hasValidToken(), "the watchdog renewed the token");
        await(() -> AccountManager.instance.prefs.getLong("HearthBeat", 0) >= t0, "the heartbeat ticked");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        frame();
        await(() -> BaseActivity.offline && list.findViewById(R.id.listContainer).getVisibility() == View.GONE, "the list shows offline");
        assertEquals(View.VISIBLE, list.findViewById(R.id.deviceText).getVisibility());
        Shadows.shadowOf(cm).setActiveNetworkInfo(up);
        list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        frame();
        await(() -> !BaseActivity.offline && list.findViewById(R.id.listContainer).getVisibility() == View.VISIBLE, "the list shows online");

        list.onBackPressed();
        ActivitySelectFunction menu = open(ActivitySelectFunction.class, next(ActivitySelectFunction.class), opened);
        menu.findViewById(R.id.logoutButton).performClick();
        next(ActivityWelcomeScreen.class);
        assertEquals("false", AccountManager.instance.prefs.getString("isLoggedIn", ""));
        closeAll(opened);
        freshProcess();
        open(ActivityMainActivity.class, null, opened);
        next(ActivityWelcomeScreen.class);
    }

    // ---- helpers ----

    /** The login as the log-in screen saves it after signing in (KeyStoreCipher keeps the password), and the last screen. */
    static void savedLogin(String user, String password, int lastScreen) {
        AccountManager.instance.prefsEditor.putString("isLoggedIn", "true").putString("user", user).putInt("lastScreen", lastScreen).commit();
        KeyStoreCipher.putEncryptedString(RuntimeEnvironment.getApplication(), password, "password", AccountManager.instance.prefsEditor);
    }

    /** Runs the main looper's due tasks and one drawing frame (layout of views changed since). */
    static void frame() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(Condition c, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            frame();
            Thread.sleep(50);
        }
    }


    /** Leaves no saved login behind for the tests that follow in this sandbox (AccountManager keeps this test's prefs). */
    static void leaveNoLogin() throws Exception {
        freshProcess();
        AccountManager.instance.prefsEditor.clear().commit();
    }

    /** Overwrites every instance field of the singleton with a newly constructed instance's. */


    /** The program's start with no saved login: the launcher, then the welcome screen it opens. */
    static ActivityWelcomeScreen launch(List<ActivityController<?>> opened) throws InterruptedException {
        open(ActivityMainActivity.class, null, opened);
        return open(ActivityWelcomeScreen.class, next(ActivityWelcomeScreen.class), opened);
    }

    /** Starts a screen as the system does: the screen in front pauses, the new one resumes, then the old one stops. */
    static <T extends Activity> T open(Class<T> type, Intent intent, List<ActivityController<?>> opened) {
        ActivityController<?> front = null;
        for (ActivityController<?> c : opened) {
            if (!c.get().isFinishing() && c.get().isResumed()) front = c;
        }
        if (front != null) front.pause();
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        T activity = c.setup().get();
        if (front != null) front.stop();
        return activity;
    }

    static void closeAll(List<ActivityController<?>> opened) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            try {
                if (c.get().isResumed()) c.pause();
                c.stop().destroy();
            } catch (Exception ignored) {
                // already stopped or destroyed
            }
        }
        opened.clear();
    }

    /** The next screen the program starts, which must be of type. */
    static Intent next(Class<? extends Activity> type) throws InterruptedException {
        Intent i = Screens.awaitStarted(15000);
        assertNotNull("no screen opened, expected " + type.getSimpleName(), i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the clickable view that shows text (a label, or the container that holds it). */
    static void clickText(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text, true);
        assertNotNull("no clickable view shows " + text, v);
        assertTrue(v.performClick());
        frame();
    }

    static View findText(View v, String text, boolean clickable) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && (!clickable || v.hasOnClickListeners())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return clickable && v.hasOnClickListeners() && findText(v, text, false) != null ? v : null;
    }

    /** Waits for a dialog other than the loading one and returns its message; clears it for the next wait. */
    static String awaitDialog(BaseActivity a) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            frame();
            MessageDialog d = a.dialog;
            if (d != null && d.getArguments().getInt("type") != 3) {
                a.dialog = null;
                return d.getArguments().getString("content");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }
}
