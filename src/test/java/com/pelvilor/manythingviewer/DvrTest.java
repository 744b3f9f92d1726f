package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityAddDVR;
import com.pelvilor.manythingviewer.Activities.ActivityAddDVRStep2;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.camera.Dvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 11: the DVR wizard against the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    Dvr dvr;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.get().reset();
        InstallerTest.freshProcess();
        ActivityPelvilorActivity.setInitialized();
        dvr = new Dvr("DS-7208HQHI-K1", "DS-7208HQHI-K10820180101CCRRC123456789WCVU", "c0:56:e3:11:22:33", "V4.1.70", "build 180529", "dvr-admin-1").start();
        dvr.channels.put(1, "1920*1080P");
        dvr.channels.put(2, "NO VIDEO");
    }

    @After
    public void tearDown() {
        dvr.stop();
    }

    @Test
    public void wrongDvrPasswordShowsItsMessage() throws Exception {
        InstallerTest.logIn("installer@viewer.example", "installer-password");
        ActivityAddDVR add = Robolectric.buildActivity(ActivityAddDVR.class).setup().get();
        ((EditText) add.findViewById(R.id.ipAddressEditText)).setText(dvr.address());
        ((EditText) add.findViewById(R.id.portEditText)).setText(Integer.toString(dvr.port()));
        ((EditText) add.findViewById(R.id.passwordEditText)).setText("not-the-password");
        add.addDVRContinueButtonPressed(null);
        Intent next = Screens.awaitStarted(20000);
        assertEquals(ActivityAddDVRStep2.class.getName(), next.getComponent().getClassName());
        ActivityAddDVRStep2 step2 = Robolectric.buildActivity(ActivityAddDVRStep2.class, next).setup().get();
        assertEquals(step2.getString(R.string.incorrect_username_password), ((TextView) step2.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, step2.findViewById(R.id.installDVRBackButton).getVisibility());
    }
}
