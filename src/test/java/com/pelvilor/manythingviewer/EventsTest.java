package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.Activities.ActivityImageViewer;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import veg.mediaplayer.sdk.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The camera screen, its events and event playback against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        ActivityPelvilorActivity.setInitialized();
    }

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (Exception ignored) {
                // already gone
            }
        }
        opened.clear();
        Screens.settle();
    }

    /**
     * 1: log in, open "Front door" from the camera list: its events from the server, newest first, the one past
     * the plan's age with the upgrade button; the live view opens the player on the RTMPS URL and plays.
     */
    @Test
    public void cameraScreenListsServerEventsAndPlaysLive() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == cam.alerts.size());
        assertEquals(cam.alerts.get(3).id, ((Clip) list.getAdapter().getItem(0)).alertId);
        View old = list.getAdapter().getView(3, null, list);
        assertEquals("the event past the 30-day plan offers the upgrade", View.VISIBLE, old.findViewById(R.id.upgradeButton).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.upgradeButton).getVisibility());

        Backend.get().setLive(cam.uidd, true); // the camera's stream reaches the stream server
        await("live player started", () -> player(screen) != null && player(screen).getState() == MediaPlayer.PlayerState.Started);
        assertEquals("rtmps://" + cam.wowza + ":443/pelvilor/" + cam.streamname + "?userToken=" + AccountManager.instance.userToken,
                field(field(player(screen), "config"), "connectionUrl"));
    }

    /** 1: swiping an event away deletes it on the server (/delalert) and from the list. */
    @Test
    public void swipedEventIsDeletedOnServer() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        await("rows may be swiped", screen::canSwipe); // as the swipe listener asks, after the first refresh
        long id = ((Clip) list.getAdapter().getItem(1)).alertId;
        screen.onDismissBatch(new int[] {1});
        await("event deleted on the server", () -> {
            synchronized (Backend.get()) { // the server's routes change the list under this lock
                return cam.alerts.stream().noneMatch(a -> a.id == id);
            }
        });
        await("list redrawn", () -> list.getAdapter().getCount() == 3);
    }

    /**
     * 2 + 3: tapping an event opens the event screen; play serves the event through the local cache, which
     * fetches alerturl.m3u8 and its segments from the logger with x-token; the video view plays the local URL.
     */
    @Test
    public void tappedEventPlaysThroughLocalCache() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivityEventFlow.class.getName(), next.getComponent().getClassName());
        ActivityEventFlow flow = open(ActivityEventFlow.class, next);
        assertEquals(cam.alerts.get(2).id, BaseActivity.getCurrentItem().alertId);

        assertTrue(flow.findViewById(R.id.imageView2).performClick());
        VideoView video = flow.findViewById(R.id.videoView1);
        String uri = Shadows.shadowOf(video).getVideoURIString();
        assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:\\d+/alerturl\\.m3u8"));
        String playlist = get(uri);
        String segment = cam.alerts.get(2).id + "_0.ts";
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains(segment) && playlist.contains("#EXT-X-ENDLIST"));
        String ts = get(uri.replace("alerturl.m3u8", segment));
        assertEquals(0x47, ts.charAt(0));
        assertTrue(ts.contains("1002.1/" + cam.alerts.get(2).id + "#0"));
    }

    /** 2: the event screen of an event with an HD still: the header's picture downloads it from the logger and opens it. */
    @Test
    public void hdStillDownloadedAndOpened() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // the event with hdstill 1
        ActivityEventFlow flow = open(ActivityEventFlow.class, Screens.awaitStarted(5000));
        assertTrue(flow.findViewById(R.id.rightSideImageView).performClick());
        Intent next = Screens.awaitStarted(15000);
        assertEquals(ActivityImageViewer.class.getName(), next.getComponent().getClassName());
        byte[] jpeg = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(next.getStringExtra("ImagePathKey")));
        assertTrue("not a JPEG: " + jpeg.length + " bytes", jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    /** 1: a day picked in the calendar (dates from /alertcount) lists the events up to that day's end (/alert endt). */
    @Test
    public void calendarDayFiltersEvents() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        await("event days", () -> BaseActivity.getCurrentGroup().names != null && !BaseActivity.getCurrentGroup().names.isEmpty());
        assertTrue(screen.findViewById(R.id.calendar).performClick());
        MaterialCalendarView calendar = (MaterialCalendarView) field(screen, "calendarView");
        java.lang.reflect.Method click = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        click.setAccessible(true);
        click.invoke(calendar, CalendarDay.from(new java.util.Date(cam.alerts.get(0).startt)), true); // 40 days ago
        await("one day listed", () -> list.getAdapter().getCount() == 1);
        assertEquals(cam.alerts.get(0).id, ((Clip) list.getAdapter().getItem(0)).alertId);
    }

    /** 1: pull to refresh fetches the events older than the held ones. */
    @Test
    public void pullToRefreshFetchesOlderEvents() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        State.Alert older = new State.Alert();
        older.startt = cam.alerts.get(0).startt - 86400000L;
        older.endt = older.startt + 5000;
        older.id = older.startt / 1000;
        cam.alerts.add(0, older);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        await("older event listed", () -> list.getAdapter().getCount() == 5);
        assertEquals(older.id, ((Clip) list.getAdapter().getItem(4)).alertId);
    }

    /** 1: the header's Edit, a new name and Done rename the camera on the server (/setphonename). */
    @Test
    public void cameraRenamedFromHeader() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        View edit = screen.findViewById(R.id.rightButtonHolder);
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        EditText title = (EditText) field(field(screen, "header"), "centerText");
        title.setText("Porch");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("renamed on the server", () -> "Porch".equals(cam.phonename));
    }

    /** 1: swiping a clip away in the Clips tab unshares it on the server (/editclip shared=0). */
    @Test
    public void swipedClipIsUnsharedOnServer() throws Exception {
        ActivityCoverFlowStream screen = openCamera(this, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        screen.findViewById(R.id.clipsButton).performClick();
        await("clips listed", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, cam.clips.get(0).shared);
        screen.onDismissBatch(new int[] {0});
        await("clip unshared on the server", () -> cam.clips.get(0).shared == 0 && cam.clips.get(0).allowmanything == 0);
        assertEquals(0, list.getAdapter().getCount());
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(15000);
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static MediaPlayer player(ActivityCoverFlowStream screen) throws Exception {
        return (MediaPlayer) field(screen, "player");
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ---- helpers (package-visible for ClipsTest) ----

    /** Logs in (as the login screen does), then taps the camera's row in the camera list; returns the camera screen. */
    static ActivityCoverFlowStream openCamera(EventsTest t, String email, String password, String camera) throws Exception {
        logIn(email, password);
        ActivitySelectFunction menu = t.open(ActivitySelectFunction.class, null);
        assertTrue(menu.findViewById(R.id.continueButton).performClick());
        Intent next = Screens.awaitStarted(15000);
        assertEquals(ActivityDeviceList.class.getName(), next.getComponent().getClassName());
        ActivityDeviceList list = t.open(ActivityDeviceList.class, next);
        final View[] row = new View[1];
        await("camera row " + camera, () -> {
            View root = list.findViewById(R.id.deviceList);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            View v = findText(root, camera);
            if (v == null) return false;
            while (v.getParent() != root) v = (View) v.getParent();
            row[0] = v;
            return true;
        });
        assertTrue(row[0].findViewById(R.id.container).performClick());
        Intent cam = Screens.awaitStarted(15000);
        assertNotNull("the row opened no screen", cam);
        assertEquals(ActivityCoverFlowStream.class.getName(), cam.getComponent().getClassName());
        return t.open(ActivityCoverFlowStream.class, cam);
    }

    /** What the login screen does with the e-mail and password (both sides log in). */
    static void logIn(String email, String password) {
        AccountManager.instance.loginType = 1;
        AccountManager.instance.setCredentials(email, password);
        AccountManager.instance.prefsEditor.putString("isLoggedIn", "true").commit();
        assertTrue(AccountManager.instance.login());
        assertTrue(UserSession.instance.login());
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup().get();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

}
