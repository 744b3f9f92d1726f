package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityFacebookLogin;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Facebook sign-in from the login screen: the identity given registers and logs in; none given, nothing happens. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    @After
    public void tearDown() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** The login screen's "Facebook" link opens the Facebook screen; its button is clicked. */
    private static ActivityFacebookLogin openAndClick() throws Exception {
        ActivityLogIn login = Robolectric.buildActivity(ActivityLogIn.class).setup().get();
        login.findViewById(R.id.facebookText).performClick();
        Intent next = Screens.awaitStarted(5000);
        assertNotNull(next);
        assertEquals(ActivityFacebookLogin.class.getName(), next.getComponent().getClassName());
        ActivityFacebookLogin facebook = Robolectric.buildActivity(ActivityFacebookLogin.class, next).setup().get();
        facebook.findViewById(R.id.fbookbtn).performClick();
        return facebook;
    }

    @Test
    public void givenIdentityRegistersLogsInAndOpensTheCameras() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-dana", "viewer-app", "fb-4711", null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("fb-4711", "Dana", null, "Example", "Dana Example", null));
        openAndClick();

        // One account, so the account picker hands over to its camera list (BaseActivity.startActivityInternal).
        Intent next = Screens.awaitStarted(15000);
        assertNotNull("no screen after sign-in", next);
        assertEquals(ActivityDeviceList.class.getName(), next.getComponent().getClassName());
        State.Account dana = null;
        for (State.Account a : Backend.get().state().accounts) if ("fb-4711".equals(a.fbid)) dana = a;
        assertNotNull("no account registered for the Facebook id", dana);
        assertTrue(dana.fbTokens.contains("fb-token-dana"));
        assertEquals(dana.id, AccountManager.instance.userId);
        assertEquals("Dana Example (Facebook)", AccountManager.instance.email);
        assertEquals("true", AccountManager.instance.prefs.getString("isLoggedIn", null));
        assertEquals("true", AccountManager.instance.prefs.getString("facebookLogin", null));
    }

    @Test
    public void noIdentityIsACancelledSignIn() throws Exception {
        int accounts = Backend.get().state().accounts.size();
        ActivityFacebookLogin facebook = openAndClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Screens.awaitStarted(300));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("false", AccountManager.instance.prefs.getString("facebookLogin", null));
        assertEquals(accounts, Backend.get().state().accounts.size());
        assertTrue(!facebook.isFinishing());
    }
}
