package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The program's start: the launcher with no saved login shows the splash, then the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void launcherWithoutSavedLoginEndsOnWelcomeScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PelvilorApplication);
        Activity splash = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
        Intent next = Screens.awaitStarted(10000);
        assertNotNull("the splash opened no screen", next);
        assertEquals(ActivityWelcomeScreen.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(ActivityWelcomeScreen.class, next).setup().get();
        TextView hint = welcome.findViewById(R.id.hint);
        assertEquals(welcome.getString(R.string.spare_device_monitoring_camera), hint.getText().toString());
        assertNotNull(splash);
    }

    @Test
    public void savedFacebookLoginWithoutTokenEndsOnWelcomeScreenOnly() throws Exception {
        // a Facebook user who signed in before (ActivityFacebookLogin) and last saw the camera list (ActivityDeviceList)
        AccountManager.instance.prefsEditor.putString("isLoggedIn", "true").putString("facebookLogin", "true")
                .putInt("lastScreen", 1).commit();
        AccessToken.setCurrentAccessToken(null);
        Robolectric.buildActivity(ActivityMainActivity.class).setup();

        // every screen the splash opens, until none follows within 5 s
        List<String> opened = new ArrayList<>();
        for (Intent next; (next = Screens.awaitStarted(opened.isEmpty() ? 10000 : 5000)) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        assertEquals(Collections.singletonList(ActivityWelcomeScreen.class.getName()), opened);
    }
}
