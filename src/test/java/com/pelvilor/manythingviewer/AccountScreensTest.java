package com.pelvilor.manythingviewer;

import static com.pelvilor.manythingviewer.AccountTest.await;
import static com.pelvilor.manythingviewer.AccountTest.closeAll;
import static com.pelvilor.manythingviewer.AccountTest.frame;
import static com.pelvilor.manythingviewer.Screens.freshProcess;
import static com.pelvilor.manythingviewer.AccountTest.leaveNoLogin;
import static com.pelvilor.manythingviewer.AccountTest.next;
import static com.pelvilor.manythingviewer.AccountTest.open;
import static com.pelvilor.manythingviewer.AccountTest.savedLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityAccount;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.Activities.ActivitySelectDevice;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivitySelectUser;
import com.pelvilor.manythingviewer.Activities.ActivitySupportTutorials;
import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu1;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.adapters.DeviceListAdapter;
import com.pelvilor.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The signed-in account screens against the backend stand-in: main menu, account and camera pickers, camera list (jobs 5-7). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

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

    /** 5: each main-menu item opens its screen, for a consumer and for an installer. */
    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        savedLogin("alice@viewer.example", "alice-password", 1);
        ActivitySelectFunction menu = menu(opened);
        clickRow(menu, "My plan");
        assertEquals("User selected My Plan from menu", next(ActivityMyPlan.class).getStringExtra("UpgradeReason"));
        clickRow(menu, "Support and tutorials");
        next(ActivitySupportTutorials.class);
        clickRow(menu, "Accessories");
        assertEquals(6, next(ActivityWebScreens.class).getIntExtra("type", 0));
        clickRow(menu, "Ifttt");
        assertEquals(7, next(ActivityWebScreens.class).getIntExtra("type", 0));
        clickRow(menu, "Tell a friend");
        Intent share = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        menu.findViewById(R.id.continueButton).performClick();
        next(ActivityDeviceList.class);

        closeAll(opened);
        freshProcess();
        savedLogin("installer@viewer.example", "installer-password", 1);
        menu = menu(opened);
        clickRow(menu, "Account and support");
        next(ActivityAccount.class);
        clickRow(menu, "Manage cameras");
        next(ActivityInstallerManagerMenu1.class);
        assertEquals(Boolean.FALSE, AccountManager.instance.notifications);
        clickRow(menu, "Install dvr");
        next(ActivityInstallerManagerMenu1.class);
        assertEquals(Boolean.TRUE, AccountManager.instance.notifications);
        clickRow(menu, "Privacy policy");
        assertEquals(18, next(ActivityWebScreens.class).getIntExtra("type", 0));
        clickRow(menu, "Terms");
        assertEquals(1, next(ActivityWebScreens.class).getIntExtra("type", 0));
        clickRow(menu, "Installer intro");
        next(InstallerTutorialActivity.class);
    }

    /** 6: with two accounts holding cameras the account picker opens; a small account opens its list, one over 20 the device picker. */
    @Test
    public void accountPickerAndDevicePickerRoute() throws Exception {
        Backend.get().account("carol@viewer.example").viewers.add("alice@viewer.example");
        for (int i = 0; i < 21; i++) Backend.get().addCamera("carol@viewer.example", "Aisle " + i);
        savedLogin("alice@viewer.example", "alice-password", 1);
        open(ActivityMainActivity.class, null, opened);
        ActivitySelectUser picker = open(ActivitySelectUser.class, next(ActivitySelectUser.class), opened);
        frame();
        RecyclerView users = picker.findViewById(R.id.subscribersRecyclerView);
        assertEquals(2, users.getChildCount());
        assertEquals("Alice", row(users, 0, R.id.userNameTextView));
        assertEquals("Cameras: " + AccountManager.instance.accounts.get("1002").cameras.size(), row(users, 0, R.id.secondaryTextView));
        assertEquals("Cameras: 22", row(users, 1, R.id.secondaryTextView));
        assertEquals("Carol", row(users, 1, R.id.userNameTextView));

        tap(users, 0);
        next(ActivityDeviceList.class);
        assertEquals("1002", AccountManager.instance.getCurrentAccount().selectedId);
        tap(users, 1);
        ActivitySelectDevice devices = open(ActivitySelectDevice.class, next(ActivitySelectDevice.class), opened);
        RecyclerView cameras = devices.findViewById(R.id.subscribersRecyclerView);
        frame();
        assertEquals(22, cameras.getAdapter().getItemCount());
        tap(cameras, 1);
        next(ActivityCoverFlowStream.class);
        assertSame(AccountManager.instance.devices.get(1), BaseActivity.getCurrentGroup());
        assertTrue(BaseActivity.getCurrentGroup().deviceId.startsWith("1004."));
    }

    /** 7: the camera list shows the account's cameras with status and thumbnail; list/grid switch; pull to refresh. */
    @Test
    public void cameraListShowsStatusThumbnailsSwitchesAndRefreshes() throws Exception {
        ActivityDeviceList list = cameraList(opened);
        RecyclerView rv = list.findViewById(R.id.deviceList);
        View front = card(rv, "Front door");
        View garden = card(rv, "Garden");
        assertEquals(list.getString(R.string.online), ((TextView) front.findViewById(R.id.state)).getText().toString());
        assertEquals(list.getString(R.string.standby), ((TextView) garden.findViewById(R.id.state)).getText().toString());
        await(() -> ((ImageView) card(rv, "Front door").findViewById(R.id.thumbImage)).getDrawable() instanceof BitmapDrawable,
                "the thumbnail loaded from the logger");

        View right = list.findViewById(R.id.rightButtonHolder);
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.deviceGrid).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals(1, AccountManager.instance.prefs.getInt("listViewOrder", 0));

        Backend.get().camera("1002.1").status = "OFFLINE";
        SwipeRefreshLayout pull = list.findViewById(R.id.swipe_refresh_grid);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        RecyclerView grid = list.findViewById(R.id.deviceGrid);
        await(() -> list.getString(R.string.offline).contentEquals(((TextView) card(grid, "Front door").findViewById(R.id.phonename)).getText()),
                "the refresh shows the camera offline");
    }

    /** 7: in edit mode a camera is hidden and the order is changed by dragging; both are kept for the next time the list opens. */
    @Test
    public void cameraListKeepsOrderAndHiddenCameras() throws Exception {
        ActivityDeviceList list = cameraList(opened);
        RecyclerView rv = list.findViewById(R.id.deviceList);
        card(rv, "Front door").findViewById(R.id.container).performLongClick();
        frame();
        List<String> order = ids();
        // what the drag manager calls when a card is dropped: the first card to the end
        ((DeviceListAdapter) field(list, "adapter")).onMoveItem(0, order.size() - 1);
        order.add(order.remove(0));
        assertEquals(order, ids());
        View garden = card(rv, "Garden");
        assertEquals(View.VISIBLE, garden.findViewById(R.id.moveRemoveContainer).getVisibility());
        garden.findViewById(R.id.removeButton).performClick();
        frame();
        order.remove("1002.2");
        assertEquals(order, ids());

        closeAll(opened);
        freshProcess();
        list = cameraList(opened);
        List<String> kept = ids();
        kept.retainAll(order);
        assertEquals("the order and the hidden camera are kept", order, kept);
        assertTrue(!ids().contains("1002.2"));
        View footer = AccountTest.findText(list.getWindow().getDecorView(), "Show hidden cameras", true);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        frame();
        assertTrue(ids().contains("1002.2"));
    }

    // ---- helpers ----

    /** The main menu of the saved login: the start opens the camera list, whose back button opens the menu. */
    static ActivitySelectFunction menu(List<ActivityController<?>> opened) throws Exception {
        open(ActivityMainActivity.class, null, opened);
        ActivityDeviceList list = open(ActivityDeviceList.class, next(ActivityDeviceList.class), opened);
        list.onBackPressed();
        return open(ActivitySelectFunction.class, next(ActivitySelectFunction.class), opened);
    }

    /** Alice's camera list from the start with her saved login, once its cameras are loaded. */
    static ActivityDeviceList cameraList(List<ActivityController<?>> opened) throws Exception {
        savedLogin("alice@viewer.example", "alice-password", 1);
        open(ActivityMainActivity.class, null, opened);
        ActivityDeviceList list = open(ActivityDeviceList.class, next(ActivityDeviceList.class), opened);
        awaitCards(list, 2);
        return list;
    }

    /** Waits until the visible list or grid shows at least n camera cards with their status. */
    static void awaitCards(ActivityDeviceList list, int n) throws Exception {
        await(() -> {
            RecyclerView rv = list.findViewById(R.id.deviceList);
            if (rv.getVisibility() != View.VISIBLE) rv = list.findViewById(R.id.deviceGrid);
            int cards = 0;
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView state = rv.getChildAt(i).findViewById(R.id.state);
                if (state != null && !list.getString(R.string.loading___).contentEquals(state.getText())) cards++;
            }
            return cards >= n;
        }, n + " camera cards");
    }

    static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Device d : AccountManager.instance.devices) ids.add(d.deviceId);
        return ids;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static View card(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            for (int id : new int[] {R.id.phonename, R.id.state}) {
                TextView t = v.findViewById(id);
                if (t != null && name.contentEquals(t.getText())) return v;
            }
        }
        throw new AssertionError("no card for " + name);
    }

    /** Clicks the menu row titled title (a row the list adapter makes, whether or not it is scrolled into view). */
    static void clickRow(Activity menu, String title) {
        ListView list = menu.findViewById(R.id.optionList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.textView1)).getText())) {
                row.performClick();
                frame();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    static String row(RecyclerView rv, int position, int id) {
        return ((TextView) rv.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** A tap on the row at position, as a finger gives it: after a pause, or a tap just after another is a double tap. */
    static void tap(RecyclerView rv, int position) {
        SystemClock.sleep(ViewConfiguration.getDoubleTapTimeout());
        View child = rv.getChildAt(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger down and up on the middle of a view's words, through its window as a screen gets it. */
    static void touchWords(View words) {
        int[] at = new int[2];
        words.getLocationInWindow(at);
        float x = at[0] + words.getWidth() / 2f, y = at[1] + words.getHeight() / 2f;
        touch(words.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(words.getRootView(), MotionEvent.ACTION_UP, x, y);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        frame();
    }
}
