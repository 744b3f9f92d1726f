package com.pelvilor.manythingviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Activities.Scheduling.DaySchedulingActivity;
import com.pelvilor.manythingviewer.Activities.Scheduling.TimeSchedulingActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.stubs.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The schedule screens, started by the host (nothing in the program starts them) for the current
 * camera with the extra categoryFilterKey, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static final String CAMERA = "1002.2";

    @Before
    public void setUp() throws Exception {
        Screens.freshStart();
        ActivityPelvilorActivity.setInitialized();
        AccountManager.instance.loginType = 1;
        AccountManager.instance.setCredentials("alice@viewer.example", "alice-password");
        assertTrue(AccountManager.instance.login());
        assertTrue(UserSession.instance.login());
        AccountManager.instance.setAccount(AccountManager.instance.accounts.get(AccountManager.instance.userId));
        AccountManager.instance.requestViewerInfo();
        for (Device d : AccountManager.instance.devices) if (d.deviceId.equals(CAMERA)) BaseActivity.setCurrentGroup(d);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static List<JsonObject> schedule() {
        synchronized (Backend.get()) {
            return new java.util.ArrayList<>(Backend.get().camera(CAMERA).schedule);
        }
    }

    private static boolean serverHolds(String time, int action) {
        List<JsonObject> s = schedule();
        return s.size() == 1 && s.get(0).get("local_time").getAsString().equals(time) && s.get(0).get("action").getAsInt() == action
                && s.get(0).get("day_of_week").getAsInt() == 0 && s.get(0).get("category").getAsString().equals("r");
    }

    private static View layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static DaySchedulingActivity dayScreen() {
        Intent intent = new Intent().putExtra("categoryFilterKey", 0);
        return Robolectric.buildActivity(DaySchedulingActivity.class, intent).setup().get();
    }

    /** In the start/stop dialog: tick start or stop, OK; then in the time picker: the time, OK. */
    private static void chooseActionAndTime(Activity screen, boolean start, int hour, int minute) {
        ShadowLooper.idleMainLooper();
        DialogFragment action = (DialogFragment) screen.getFragmentManager().findFragmentByTag("settings");
        assertNotNull("no start/stop dialog", action);
        action.getView().findViewById(start ? R.id.startCheckBox : R.id.stopCheckBox).performClick();
        action.getView().findViewById(R.id.okButtonHolder).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag("timePicker");
        assertNotNull("no time picker", picker);
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addEditAndDeleteAnEntryOfTheCameraSchedule() throws Exception {
        DaySchedulingActivity days = dayScreen();
        ListView dayList = days.findViewById(R.id.listView);
        assertEquals(7, dayList.getAdapter().getCount());
        layOut(dayList);
        dayList.performItemClick(dayList.getChildAt(0), 0, 0);
        Intent monday = Screens.awaitStarted(5000);
        assertEquals(TimeSchedulingActivity.class.getName(), monday.getComponent().getClassName());
        assertEquals(0, monday.getIntExtra("schedulePosition", -1));
        TimeSchedulingActivity time = Robolectric.buildActivity(TimeSchedulingActivity.class, monday).setup().get();
        ListView entries = time.findViewById(R.id.listView);

        // add: the footer, "stop" at 07:30
        layOut(entries);
        entries.getChildAt(entries.getChildCount() - 1).performClick();
        chooseActionAndTime(time, false, 7, 30);
        await("the new entry on the server", () -> serverHolds("07:30", 0));
        await("the new entry listed", () -> entries.getCount() == 2); // the list view's own count: the screen has told it

        // edit: the entry, "start" at 08:15 (replaces 07:30)
        layOut(entries);
        entries.getChildAt(0).performClick();
        chooseActionAndTime(time, true, 8, 15);
        await("the edited entry on the server", () -> serverHolds("08:15", 1));

        // the day list, opened again, shows what the server holds
        await("the cache written", () -> {
            ListView list = dayScreen().findViewById(R.id.listView);
            View row = ((android.widget.BaseAdapter) list.getAdapter()).getView(0, null, list);
            return "08:15".equals(((TextView) row.findViewById(R.id.timeText)).getText().toString())
                    && time.getString(R.string.start).equals(((TextView) row.findViewById(R.id.actionText)).getText().toString());
        });

        // delete: the entry's delete icon, then Delete
        layOut(entries);
        entries.getChildAt(0).findViewById(R.id.deleteScheduleImage).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment delete = (DialogFragment) time.getFragmentManager().findFragmentByTag("deleteSchedule");
        delete.getView().findViewById(R.id.deleteButtonHolder).performClick();
        await("the entry deleted on the server", () -> schedule().isEmpty());
        assertEquals(1, entries.getAdapter().getCount());
    }

    @Test
    public void aTimeChosenInAnArabicLocaleReachesTheServerInAsciiDigits() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            DaySchedulingActivity days = dayScreen();
            ListView dayList = days.findViewById(R.id.listView);
            layOut(dayList);
            dayList.performItemClick(dayList.getChildAt(0), 0, 0);
            TimeSchedulingActivity time = Robolectric.buildActivity(TimeSchedulingActivity.class, Screens.awaitStarted(5000)).setup().get();
            ListView entries = time.findViewById(R.id.listView);

            // add: the footer, "stop" at 07:30
            layOut(entries);
            entries.getChildAt(entries.getChildCount() - 1).performClick();
            chooseActionAndTime(time, false, 7, 30);
            await("the new entry on the server", () -> serverHolds("07:30", 0));
        } finally {
            Locale.setDefault(before);
        }
    }
}
