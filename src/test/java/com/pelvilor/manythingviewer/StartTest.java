package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
