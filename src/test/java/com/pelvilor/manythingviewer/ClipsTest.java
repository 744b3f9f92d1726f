package com.pelvilor.manythingviewer;

import static com.pelvilor.manythingviewer.EventsTest.await;
import static com.pelvilor.manythingviewer.EventsTest.findText;
import static com.pelvilor.manythingviewer.EventsTest.openCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvilor.manythingviewer.Activities.ActivityClipChart;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivityLogIn;
import com.pelvilor.manythingviewer.Activities.ActivityPublicClipCreation;
import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySupportTutorials;
import com.pelvilor.manythingviewer.Activities.ActivityTutorialList;
import com.pelvilor.manythingviewer.Activities.ActivityVideoPlayer;
import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.Activities.ActivityWorkForPelvilor;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.Page3Fragment;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Public clips, the clip chart, the video player and the tutorial list against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClipsTest {

    private final EventsTest t = new EventsTest();

    @Before
    public void setUp() throws Exception {
        t.setUp();
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    /** 2 + 3: the Clips tab lists the camera's clips (/listclips); a tap opens the clip screen, which plays the CDN's HLS. */
    @Test
    public void clipTabOpensPublicClipThatPlaysFromCdn() throws Exception {
        ListView list = openClipsTab(1);
        Clip2 clip = (Clip2) list.getAdapter().getItem(0);
        assertEquals("c1", clip.id);
        assertEquals("Fox on the lawn", clip.title);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivityPublicClipFlow.class.getName(), next.getComponent().getClassName());
        ActivityPublicClipFlow flow = t.open(ActivityPublicClipFlow.class, next);
        assertTrue(flow.findViewById(R.id.imageView2).performClick());
        VideoView video = flow.findViewById(R.id.videoView1);
        await("clip playing", () -> Shadows.shadowOf(video).getVideoURIString() != null);
        assertEquals("https://clipcdn.example/clips/c1/clip.m3u8", Shadows.shadowOf(video).getVideoURIString());
    }

    /** A Clips row that showed a liked clip and is reused for a clip without likes shows no likes count. */
    @Test
    public void reusedClipRowShowsNoLikesForAClipWithoutLikes() throws Exception {
        State.Camera cam = Backend.get().camera("1002.1");
        synchronized (Backend.get()) {
            State.PublicClip rain = new State.PublicClip();
            rain.id = "c2";
            rain.alertid = cam.alerts.get(1).id;
            rain.startt = cam.alerts.get(1).startt;
            rain.endt = cam.alerts.get(1).endt;
            rain.shared = 1;
            rain.allowmanything = 1;
            cam.clips.add(rain);
        }
        ListView list = openClipsTab(2);
        int liked = ((Clip2) list.getAdapter().getItem(0)).likeCount > 0 ? 0 : 1;
        View row = list.getAdapter().getView(liked, null, list);
        TextView likes = row.findViewById(R.id.likes);
        assertTrue(likes.getText().length() > 0);
        assertTrue(list.getAdapter().getView(1 - liked, row, list) == row);
        assertEquals("", likes.getText().toString());
    }

    /** 1: from an event, "make public clip" opens the clip form (category buttons with their icons); a title, a category and Done store the clip on the server. */
    @Test
    public void publicClipCreatedFromEventIsStored() throws Exception {
        State.Camera cam = Backend.get().camera("1002.1");
        ActivityPublicClipCreation creation = openClipFormOnNewestEvent();
        ((EditText) creation.findViewById(R.id.editClipTitle)).setText("Cat at the door");
        ViewGroup categories = creation.findViewById(R.id.categoryContainer);
        await("category icon shown", () -> ((android.widget.ImageView) ((ViewGroup) categories.getChildAt(1)).getChildAt(0)).getDrawable() != null);
        assertTrue(categories.getChildAt(1).performClick()); // "Weather", id 2
        touchDone(creation);
        await("clip stored", () -> cam.clips.size() == 2);
        State.PublicClip made = cam.clips.get(1);
        assertEquals("Cat at the door", made.title);
        assertEquals("2", made.categoryid);
        assertEquals(cam.alerts.get(3).id, made.alertid);
        assertEquals(1, made.allowmanything);
    }

    /** 1: tapping the clip form's "+" (new category) twice undoes it, so Done stores the clip with no category. */
    @Test
    public void publicClipStoredAfterNewCategoryUndone() throws Exception {
        State.Camera cam = Backend.get().camera("1002.1");
        ActivityPublicClipCreation creation = openClipFormOnNewestEvent();
        ((EditText) creation.findViewById(R.id.editClipTitle)).setText("Cat at the door");
        ViewGroup categories = creation.findViewById(R.id.categoryContainer);
        View add = categories.getChildAt(categories.getChildCount() - 1); // the "+" button
        assertTrue(add.performClick());
        assertEquals(View.VISIBLE, creation.findViewById(R.id.suggestCategoryLayout).getVisibility());
        assertTrue(add.performClick());
        assertEquals(View.GONE, creation.findViewById(R.id.suggestCategoryLayout).getVisibility());
        touchDone(creation);
        await("clip stored", () -> { synchronized (Backend.get()) { return cam.clips.size() == 2; } });
        synchronized (Backend.get()) {
            State.PublicClip made = cam.clips.get(1);
            assertEquals("Cat at the door", made.title);
            assertEquals("", made.categoryid);
            assertEquals(cam.alerts.get(3).id, made.alertid);
        }
    }

    /** Alice's Front door: its newest event's "make public clip" opens the clip form. */
    private ActivityPublicClipCreation openClipFormOnNewestEvent() throws Exception {
        ActivityCoverFlowStream screen = openCamera(t, "alice@viewer.example", "alice-password", "Front door");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityEventFlow flow = t.open(ActivityEventFlow.class, Screens.awaitStarted(5000));
        // the form lists the categories that the camera list's login loaded (the first login asks before the session knows its logger)
        await("the account's categories loaded", () -> AccountManager.instance.categories.length() > 0);
        flow.makePublicClip(null);
        Intent form = Screens.awaitStarted(5000);
        assertEquals(ActivityPublicClipCreation.class.getName(), form.getComponent().getClassName());
        return t.open(ActivityPublicClipCreation.class, form);
    }

    /** A touch on the form header's "Done". */
    private static void touchDone(ActivityPublicClipCreation creation) {
        View done = creation.findViewById(R.id.rightButtonHolder);
        done.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        done.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** 4 + 5: the clip chart lists the community's clips; a like and a view reach the server; a tap plays the clip. */
    @Test
    public void clipChartLikesAndPlaysClip() throws Exception {
        ActivityCoverFlowStream screen = openCamera(t, "alice@viewer.example", "alice-password", "Front door");
        screen.openClipChart(null);
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivityClipChart.class.getName(), next.getComponent().getClassName());
        ActivityClipChart chart = t.open(ActivityClipChart.class, next);
        ListView list = chart.findViewById(R.id.listView);
        await("chart listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        State.PublicClip delivery = null;
        for (State.PublicClip p : Backend.get().camera("1004.1").clips) delivery = p;
        int row = "c2".equals(((Clip2) list.getAdapter().getItem(0)).id) ? 0 : 1;
        View view = list.getAdapter().getView(row, null, list);
        assertTrue(view.findViewById(R.id.likeButton).performClick());
        State.PublicClip liked = delivery;
        await("like stored", () -> liked.likedBy.contains("1002"));

        int views = delivery.views;
        assertTrue(view.performClick());
        Intent play = Screens.awaitStarted(5000);
        assertEquals(ActivityVideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("c2", play.getStringExtra("clip_id"));
        await("view counted", () -> liked.views == views + 1);
        ActivityVideoPlayer player = t.open(ActivityVideoPlayer.class, play);
        VideoView video = player.findViewById(R.id.videoView1);
        await("clip playing", () -> Shadows.shadowOf(video).getVideoURIString() != null);
        assertEquals("https://clipcdn.acme.example/clips/c2/clip.m3u8", Shadows.shadowOf(video).getVideoURIString());
    }

    /** 6: support menu -> tutorial list from the tutorial host; a tap plays the tutorial's URL. */
    @Test
    public void tutorialListPlaysTutorial() throws Exception {
        EventsTest.logIn("alice@viewer.example", "alice-password");
        ActivitySupportTutorials support = t.open(ActivitySupportTutorials.class, null);
        ListView menu = support.findViewById(R.id.tutorialList);
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 1920);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivityTutorialList.class.getName(), next.getComponent().getClassName());
        ActivityTutorialList tutorials = t.open(ActivityTutorialList.class, next);
        ListView list = tutorials.findViewById(R.id.custom_list);
        await("tutorials listed", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent play = Screens.awaitStarted(5000);
        assertEquals("https://cdn.acme.example/!assets/videos/motion-detection/prog_index.m3u8", play.getStringExtra("url"));
        ActivityVideoPlayer player = t.open(ActivityVideoPlayer.class, play);
        assertEquals(play.getStringExtra("url"), Shadows.shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoURIString());
    }

    /** 6: each web page entry of the support menu opens the web screen of its type, which loads that page. */
    @Test
    public void supportMenuWebPagesLoadTheirUrls() throws Exception {
        EventsTest.logIn("alice@viewer.example", "alice-password");
        ActivitySupportTutorials support = t.open(ActivitySupportTutorials.class, null);
        ListView menu = support.findViewById(R.id.tutorialList);
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 1920);
        int[] rows = {1, 2, 4, 5};
        String[] urls = {"https://acme.example/cloud-recording.html?app=true", "https://www.acme.example/faqs.html?app=true",
                support.getString(R.string.terms_url), support.getString(R.string.privacy_policy_url)};
        for (int i = 0; i < rows.length; i++) {
            menu.performItemClick(menu.getChildAt(rows[i]), rows[i], rows[i]);
            Intent next = Screens.awaitStarted(5000);
            assertEquals(ActivityWebScreens.class.getName(), next.getComponent().getClassName());
            ActivityWebScreens page = t.open(ActivityWebScreens.class, next);
            assertEquals(urls[i], Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    /** Event share link: an event with no clip gets one made on the server (/createclipfromalertmp4), whose link the chooser carries. */
    @Test
    public void eventLinkSharedThroughNewClip() throws Exception {
        ActivityCoverFlowStream screen = openCamera(t, "alice@viewer.example", "alice-password", "Front door");
        State.Camera cam = Backend.get().camera("1002.1");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityEventFlow flow = t.open(ActivityEventFlow.class, Screens.awaitStarted(5000));
        assertTrue(flow.findViewById(R.id.share).performClick());
        TextView link = (TextView) EventsTest.field(flow, "shareLinkText");
        assertTrue(((View) link.getParent()).performClick());
        await("clip made", () -> cam.clips.size() == 2);
        State.PublicClip made = cam.clips.get(1);
        assertEquals(cam.alerts.get(3).id, made.alertid);
        Intent[] chooser = new Intent[1];
        await("chooser opened", () -> (chooser[0] = Shadows.shadowOf(flow).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://clips.example/" + made.id, send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    /** 2: on the clip screen, "edit" opens the clip form whose Done stores the new title; "remove" unshares the clip (/editclip). */
    @Test
    public void publicClipScreenEditsAndUnsharesClip() throws Exception {
        State.Camera cam = Backend.get().camera("1002.1");
        ActivityPublicClipFlow flow = openClipScreen();
        ActivityPublicClipCreation creation = openEditForm(flow);
        ((EditText) creation.findViewById(R.id.editClipTitle)).setText("Fox at night");
        touchDone(creation);
        await("title stored", () -> "Fox at night".equals(cam.clips.get(0).title));

        TextView remove = flow.findViewById(R.id.removeText);
        ((Spanned) remove.getText()).getSpans(0, remove.length(), ClickableSpan.class)[0].onClick(remove);
        await("clip unshared", () -> cam.clips.get(0).shared == 0 && cam.clips.get(0).allowmanything == 0);
    }

    /** An edit that the server refuses (the clip is gone) shows the network message and the form stays open. */
    @Test
    public void refusedClipEditKeepsTheFormOpen() throws Exception {
        State.Camera cam = Backend.get().camera("1002.1");
        ActivityPublicClipCreation creation = openEditForm(openClipScreen());
        synchronized (Backend.get()) {
            cam.clips.clear();
        }
        ((EditText) creation.findViewById(R.id.editClipTitle)).setText("Fox at night");
        touchDone(creation);
        assertEquals(creation.getString(R.string.network_problem_error_code), AccountTest.awaitDialog(creation));
        assertFalse(creation.isFinishing());
    }

    /** Alice's Front door: its Clips tab, once it lists the given number of clips. */
    private ListView openClipsTab(int clips) throws Exception {
        ActivityCoverFlowStream screen = openCamera(t, "alice@viewer.example", "alice-password", "Front door");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        screen.findViewById(R.id.clipsButton).performClick();
        await("clips listed", () -> list.getAdapter().getCount() == clips);
        return list;
    }

    /** Alice's Front door: the Clips tab, then a tap on its clip opens the clip screen. */
    private ActivityPublicClipFlow openClipScreen() throws Exception {
        ListView list = openClipsTab(1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return t.open(ActivityPublicClipFlow.class, Screens.awaitStarted(5000));
    }

    /** The clip screen's "edit" opens the clip form on its clip. */
    private ActivityPublicClipCreation openEditForm(ActivityPublicClipFlow flow) throws Exception {
        TextView edit = flow.findViewById(R.id.editText);
        ((Spanned) edit.getText()).getSpans(0, edit.length(), ClickableSpan.class)[0].onClick(edit);
        Intent form = Screens.awaitStarted(5000);
        assertEquals(ActivityPublicClipCreation.class.getName(), form.getComponent().getClassName());
        assertEquals("c1", form.getStringExtra("clipId"));
        return t.open(ActivityPublicClipCreation.class, form);
    }

    /**
     * 6: the web pages that other screens open (forgotten password on the login screen, the menu's accessories and
     * IFTTT, the work-for-us and add-cameras screens of the flavours that show them, the installer intro's camera
     * list): each opens the web screen of its type, which shows its title and loads its page.
     */
    @Test
    public void otherScreensOpenTheirWebPages() throws Exception {
        ActivityLogIn login = t.open(ActivityLogIn.class, null);
        assertTrue(login.findViewById(R.id.forgotPassword).performClick());
        webPage(2, "Forgotten your password", login.getString(R.string.forgot_password_url));

        EventsTest.logIn("alice@viewer.example", "alice-password");
        boolean sync = AppConstants.enableSync, analytics = AppConstants.enableAnalytics;
        AppConstants.enableSync = AppConstants.enableAnalytics = true; // the flavour flags that add the last two menu rows
        try {
            ActivitySelectFunction menu = t.open(ActivitySelectFunction.class, null);
            AccountScreensTest.clickRow(menu, menu.getString(R.string.accessories));
            webPage(6, "Accessories", "https://acme.example/accessories.html?app=true");
            AccountScreensTest.clickRow(menu, menu.getString(R.string.ifttt));
            webPage(7, "Ifttt", "https://acme.example/ifttt.html?app=true");
            AccountScreensTest.clickRow(menu, menu.getString(R.string.work_for_pelvilor));
            ActivityWorkForPelvilor work = t.open(ActivityWorkForPelvilor.class, Screens.awaitStarted(5000));
            assertTrue(work.findViewById(R.id.more_info).performClick());
            webPage(10, "", "https://acme.example/franchise.html");
            AccountScreensTest.clickRow(menu, menu.getString(R.string.add_hikvision_cameras));
            ActivityIPCameraDiscovery discovery = t.open(ActivityIPCameraDiscovery.class, Screens.awaitStarted(5000));
            assertTrue(discovery.findViewById(R.id.moreInfoButtonSecondary).performClick());
            webPage(11, "", "https://acme.example/tell-an-installer.html?app=true");
        } finally {
            AppConstants.enableSync = sync;
            AppConstants.enableAnalytics = analytics;
        }

        InstallerTutorialActivity intro = t.open(InstallerTutorialActivity.class, null);
        ((ViewPager) intro.findViewById(R.id.installerTutorialViewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        TextView heading = null;
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (f instanceof Page3Fragment) heading = f.getView().findViewById(R.id.installerTutTopTextPage);
        }
        ((Spanned) heading.getText()).getSpans(0, heading.length(), ClickableSpan.class)[0].onClick(heading);
        webPage(13, "", "https://www.acme.example/models.html");
    }

    /**
     * Share -> video on the clip screen: storage asked (request 0), granted, the CDN's MP4 goes to the chooser through the
     * FileProvider; on the event screen (storage now held) the logger's MP4 of the event does.
     */
    @Test
    public void clipAndEventVideoShared() throws Exception {
        Activity[] screens = clipAndEventScreens();
        State.Camera cam = Backend.get().camera("1002.1");
        assertEquals(EventsTest.get("https://clipcdn.example/clips/c1/clip.mp4"), share(screens[0], R.id.shareVideoText, 0, 2, "video/mp4"));
        String mp4 = share(screens[1], R.id.shareVideoText, -1, 4, "video/mp4");
        assertTrue(mp4, mp4.startsWith("ftypisom", 4) && mp4.contains(cam.uidd + "/" + cam.alerts.get(3).id));
    }

    /**
     * Share -> picture on the clip screen: storage asked (request 1), granted, the CDN's splash image goes to the chooser
     * through the FileProvider; on the event screen the logger's still at the event's start does.
     */
    @Test
    public void clipAndEventPictureShared() throws Exception {
        Activity[] screens = clipAndEventScreens();
        State.Camera cam = Backend.get().camera("1002.1");
        assertEquals(EventsTest.get("https://clipcdn.example/clips/c1/splash.jpg"), share(screens[0], R.id.sharePictureText, 1, 3, "image/png"));
        assertEquals(EventsTest.get("https://" + cam.logger + "/getstill/" + cam.uidd + "/" + cam.alerts.get(3).startt / 1000 + "/"
                + AccountManager.instance.authToken), share(screens[1], R.id.sharePictureText, -1, 3, "image/png"));
    }

    /** Alice's "Front door": its clip tab's clip opened (the clip screen) and its newest event opened (the event screen). */
    private Activity[] clipAndEventScreens() throws Exception {
        ActivityCoverFlowStream screen = openCamera(t, "alice@viewer.example", "alice-password", "Front door");
        ListView list = screen.findViewById(R.id.listView);
        await("events listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityEventFlow event = t.open(ActivityEventFlow.class, Screens.awaitStarted(5000));
        screen.findViewById(R.id.clipsButton).performClick();
        await("clips listed", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityPublicClipFlow clip = t.open(ActivityPublicClipFlow.class, Screens.awaitStarted(5000));
        return new Activity[] {clip, event};
    }

    /**
     * Share, then the popup's row; the storage grant when asked with permissionCode (-1: held already); the chooser started
     * with chooserCode: its ACTION_SEND of type with a FileProvider uri, whose bytes are returned.
     */
    private String share(Activity flow, int row, int permissionCode, int chooserCode, String type) throws Exception {
        assertTrue(flow.findViewById(R.id.share).performClick());
        View popup = (View) EventsTest.field(flow, "sharePopupLayout");
        assertTrue(((View) popup.findViewById(row).getParent()).performClick());
        ShadowActivity shadow = Shadows.shadowOf(flow);
        if (permissionCode >= 0) {
            assertEquals(permissionCode, shadow.getLastRequestedPermission().requestCode);
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            flow.onRequestPermissionsResult(permissionCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        await("chooser opened", () -> (chooser[0] = shadow.getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].intent.getAction())); // passes over the system's permission request
        assertEquals(chooserCode, chooser[0].requestCode);
        Intent send = chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(flow.getPackageName() + ".fileprovider", uri.getAuthority());
        // Left open: closing the provider's stream makes Robolectric reach into java.io.FileDescriptor, which the test JVM doesn't open to it
        InputStream in = flow.getContentResolver().openInputStream(uri);
        return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** The web screen that the last click started: its type, its title and the page it loads. */
    private void webPage(int type, String title, String url) throws Exception {
        Intent next = Screens.awaitStarted(5000);
        assertEquals(ActivityWebScreens.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getIntExtra("type", -1));
        ActivityWebScreens page = t.open(ActivityWebScreens.class, next);
        assertEquals(title, ((TextView) page.findViewById(R.id.centerText)).getText().toString());
        assertEquals(url, Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
