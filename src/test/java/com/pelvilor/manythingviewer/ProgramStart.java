package com.pelvilor.manythingviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): does the host's part only. It starts the server stand-ins from
 * stubs/ on loopback, runs the launcher activity under Robolectric, follows the screens the program itself opens, and shows each one: its activity,
 * its visible texts, and a PNG of it where Robolectric's native graphics draws one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        boolean pictures = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        Backend.start();
        String user = System.getProperty("start.user");
        if (user != null) {
            // a user who signed in before: the login as the app keeps it (KeyStoreCipher stores the password)
            AccountManager.instance.prefsEditor.putString("isLoggedIn", "true").putString("user", user).commit();
            KeyStoreCipher.putEncryptedString(RuntimeEnvironment.getApplication(), System.getProperty("start.password", ""),
                    "password", AccountManager.instance.prefsEditor);
        }
        File dir = new File(System.getProperty("shot.dir", "target/screens"));
        dir.mkdirs();
        Intent intent = null;
        Activity activity = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
        for (int n = 1; n <= 10 && activity != null; n++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== screen " + n + ": " + activity.getClass().getName());
            List<String> texts = new ArrayList<>();
            visibleTexts(activity.getWindow().getDecorView(), texts);
            for (String t : texts) {
                System.out.println("   | " + t);
            }
            if (pictures) {
                View root = activity.getWindow().getDecorView();
                Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bmp));
                File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   picture: " + png.getPath());
            }
            intent = Screens.awaitStarted(Long.getLong("start.wait", 5000));
            if (intent == null) {
                System.out.println("== no further screen opened");
                break;
            }
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(next, intent).setup().get();
        }
    }

    private static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                visibleTexts(g.getChildAt(i), out);
            }
        }
    }
}
