/*
 * Edits the schedule entries of one day, chosen by the schedulePosition extra, through an
 * EditScheduleContract presenter. Each resume sets the selected day and refreshes, and
 * onSchedulesLoaded then builds a ScheduleAdapter over that day's list. Editing follows a dialog
 * chain: choosing an entry selects it and opens ScheduleActionDialog, the chosen action is stored,
 * TimePickerFragment opens with the entry's current time, and the picked time is stored and saved.
 * Deletion goes through DeleteScheduleDialog, and the day set returned by DaySelectorActivity is
 * passed to copyToDays. The selected entry survives recreation through the saved instance state.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.DaySelection;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.DeleteScheduleCallback;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.DeleteScheduleDialog;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.ScheduleActionCallback;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.ScheduleActionDialog;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.TimePickerFragment;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.TimeSelectionCallback;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TimeSchedulingActivity extends ActivityPelvilorActivity
        implements DeleteScheduleCallback, ScheduleActionCallback, TimeSelectionCallback, ScheduleAdapterListener, ScheduleScreen {
    /**
     * Holds the selected day and the selected entry between the dialog steps below.
     */
    EditScheduleContract presenter;
    private final String timePickerTag = "timePicker";
    private final String settingsTag = "settings";
    private final String deleteTag = "deleteSchedule";
    private final String restoreKey = "restoreSelectedSchedule";
    /**
     * onActivityResult accepts results only for this value, 1.
     */
    private final int requestCode = 1;
    /**
     * Null until the first onSchedulesLoaded, which is why refreshAdapter checks it.
     */
    private BaseAdapter adapter;
    private View.OnClickListener addItemListener = new AddScheduleClickListener(this);
    private View.OnClickListener applyToAllListener = new DaySelectorClickListener(this);
    /**
     * Entry saved before recreation, held until the first load so it can be selected once the list
     * exists.
     */
    private Schedule restoredSchedule;

    public TimeSchedulingActivity() {
    }

    private View footerView;
    private ListView listView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_time_scheduling);
        // The footer row is inflated on its own and acts as the add-entry control through
        // AddScheduleClickListener.
        View inflate = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.layout_add_time_scheduling_item, null, false);
        inflate.setOnClickListener(this.addItemListener);
        ((TextView) findViewById(R.id.applyToAllText)).setTypeface(AppUtils.getTypefaceForStyle(0));
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.centerText.setVisibility(View.VISIBLE);
        headerBar.centerText.setText(Schedule.getDayName(getIntent().getIntExtra("schedulePosition", 0)));
        this.footerView = inflate;
        this.listView = (ListView) findViewById(R.id.listView);
        findViewById(R.id.applyToAllButton).setOnClickListener(this.applyToAllListener);
        // The footer is added before any adapter is set, which older ListView versions require.
        this.listView.addFooterView(this.footerView);
        this.presenter = new EditSchedulePresenter(this, BaseActivity.currentGroup, getCategoryFilter());
        if (bundle != null) {
            // Only stored here; onSchedulesLoaded applies it after the day's list has loaded.
            this.restoredSchedule = (Schedule) bundle.getSerializable("restoreSelectedSchedule");
        }
        AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.applyToAllButton));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A null selection is stored as null and makes the restore step do nothing.
        bundle.putSerializable("restoreSelectedSchedule", this.presenter.getSelected());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSchedule();
    }

    final SchedulePresenter.CategoryFilter getCategoryFilter() {
        // With no extra the ordinal is 0, CATEGORY_FILTER_CAMERA; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return SchedulePresenter.CategoryFilter.values()[getIntent().getIntExtra("categoryFilterKey", 0)];
    }

    private void refreshSchedule() {
        // Setting the day first means the getSelectedDay lookup in onSchedulesLoaded matches this
        // screen's day.
        this.presenter.setSelectedDay(getIntent().getIntExtra("schedulePosition", 0));
        this.presenter.refresh();
    }

    private void refreshAdapter() {
        // Posted so the adapter is notified on the UI thread, whatever thread the callback came
        // from.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TimeSchedulingActivity.this.presenter.reset();
                // Null when no load has completed yet.
                if (TimeSchedulingActivity.this.adapter != null) {
                    TimeSchedulingActivity.this.adapter.notifyDataSetChanged();
                }
                TimeSchedulingActivity.this.presenter.onDataChanged();
                TimeSchedulingActivity.this.updateFooter();
            }
        });
    }

    private void updateFooter() {
        TextView textView = (TextView) this.footerView.findViewById(R.id.footerText);
        textView.setText(getString(R.string.add_new_schedule_entry));
    }

    final void showSettingsDialog() {
        ScheduleActionDialog scheduleActionDialog = new ScheduleActionDialog();
        Bundle bundle = new Bundle();
        // onScheduleSelected selects an entry right before calling this, because both arguments
        // are read from getSelected.
        bundle.putInt("action", this.presenter.getSelected().action);
        bundle.putString("category", this.presenter.getSelected().category);
        scheduleActionDialog.setArguments(bundle);
        scheduleActionDialog.show(getFragmentManager(), "settings");
    }

    @Override
    public final void onSchedulesLoaded(Map<Integer, List<Schedule>> map) {
        // map.get uses the boxed selected day, so a day with no key gives ScheduleAdapter a null
        // list.
        this.adapter = new ScheduleAdapter(map.get(this.presenter.getSelectedDay()), this);
        this.listView.setAdapter(this.adapter);
        if (this.restoredSchedule != null) {
            // Applied only after the new adapter is set, then cleared so later reloads do not
            // select it again.
            this.presenter.selectOrAdd(this.restoredSchedule);
            this.restoredSchedule = null;
        }
        updateFooter();
    }

    @Override
    public final void onCancel() {
        // A cancelled dialog redraws the list, starting with the presenter's reset.
        refreshAdapter();
    }

    @Override
    public final void onError(String str) {
        showDialog(getString(R.string.error), str, 0);
        // After an error the list is redrawn from the presenter's data.
        refreshAdapter();
    }

    @Override
    public final void onTimeSelected(int i, int i2) {
        // Hours and minutes become a zero-padded time with seconds fixed at zero, so 7 and 5 give
        // 07:05:00; Locale.US keeps the digits ASCII.
        this.presenter.setLocalTime(String.format(Locale.US, "%02d:%02d:00", Integer.valueOf(i), Integer.valueOf(i2)));
        // Each confirmed time is saved at once, together with the action set earlier in
        // onActionSelected.
        this.presenter.save();
    }

    @Override
    public final void onActionSelected(ScheduleSelection scheduleSelection) {
        // The chosen start (1) or stop (0) goes to the selected schedule before the picker reads
        // its time.
        this.presenter.setAction(scheduleSelection.action);
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("time", this.presenter.getSelected().getShortLocalTime());
        timePickerFragment.setArguments(bundle);
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public final void onScheduleSelected(BaseAdapter baseAdapter, int i) {
        // The adapter position is mapped to its Schedule object, which becomes the presenter's
        // selection for the dialogs that follow.
        this.presenter.select((Schedule) baseAdapter.getItem(i));
        showSettingsDialog();
    }

    @Override
    public final void onDeleteRequested(int i) {
        DeleteScheduleDialog deleteScheduleDialog = new DeleteScheduleDialog();
        Bundle bundle = new Bundle();
        // The adapter position travels in the dialog arguments and comes back through
        // deleteSchedule.
        bundle.putInt("id", i);
        deleteScheduleDialog.setArguments(bundle);
        deleteScheduleDialog.show(getFragmentManager(), "deleteSchedule");
    }

    @Override
    public final void deleteSchedule(int i) {
        // Position i is resolved against the adapter at confirm time, so it relies on the list
        // being unchanged since onDeleteRequested.
        this.presenter.remove((Schedule) this.adapter.getItem(i));
        refreshAdapter();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Only request code 1 with result code -1, the code DaySelectorApplyListener sets, is
        // handled; any other result is ignored.
        if (i == 1 && i2 == -1) {
            // The selected day is set again from schedulePosition and reloaded before the copy
            // runs.
            refreshSchedule();
            DaySelection daySelection = new DaySelection();
            // The set holds picker row indices from 0 to 6; for example, {1, 4} means Tuesday and
            // Friday.
            daySelection.days = (Set) intent.getSerializableExtra("listKey");
            this.presenter.copyToDays(daySelection.days);
        }
    }
}
