package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivitySharingTerms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sharing terms screen, which the host starts: it shows the terms text under its header. */
@RunWith(RobolectricTestRunner.class)
public class SharingTermsTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void showsTheTerms() {
        ActivitySharingTerms screen = Robolectric.buildActivity(ActivitySharingTerms.class).setup().get();
        TextView terms = screen.findViewById(R.id.textTerms);
        assertEquals(screen.getString(R.string.terms), terms.getText().toString());
    }
}
