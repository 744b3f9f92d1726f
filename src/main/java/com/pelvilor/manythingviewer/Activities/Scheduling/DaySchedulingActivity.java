/*
 * Shows a week overview of schedules for the current device group and lets the user open one day
 * or apply a schedule to all days. onCreate takes the title and the category filter from the
 * intent extra categoryFilterKey, an ordinal of SchedulePresenter.CategoryFilter, and builds a
 * BaseSchedulePresenter. onResume asks the presenter to refresh, and results come back through the
 * ScheduleView callbacks. onSchedulesLoaded posts the adapter swap with runOnUiThread, so the
 * callback can arrive on any thread. Tapping a day opens TimeSchedulingActivity, and the
 * apply-to-all button asks for confirmation through YesNoDialog before applyToAll is called.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Activities.Scheduling.dialogs.YesNoDialog;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DaySchedulingActivity extends ActivityPelvilorActivity
        implements YesNoDialog.YesNoListener, ScheduleView {
    /**
     * Used as the fragment tag when DaySchedulingClickListener shows the confirmation dialog.
     */
    final String tag = DaySchedulingActivity.class.getSimpleName();
    private View.OnClickListener applyToAllListener = new DaySchedulingClickListener(this);
    /**
     * Package-private so DaySchedulingAdapterUpdater can set its adapter.
     */
    ListView listView;
    private AdapterView.OnItemClickListener itemClickListener = new DaySchedulingItemClickListener(this);
    private SchedulePresenter presenter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scheduling);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.header);
        HeaderBar headerBar = new HeaderBar(relativeLayout, this);
        ((TextView) findViewById(R.id.applyToAllText)).setTypeface(AppUtils.getTypefaceForStyle(0));
        headerBar.centerText.setVisibility(View.VISIBLE);
        TextView textView = headerBar.centerText;
        // Default title, kept when the intent has no categoryFilterKey extra.
        String string = getString(R.string.alert_schedule);
        if (hasCategoryFilter()) {
            // An ordinal outside the enum's range makes values()[i] throw
            // ArrayIndexOutOfBoundsException.
            int i = getIntent().getExtras().getInt("categoryFilterKey");
            if (SchedulePresenter.CategoryFilter.values()[i] == SchedulePresenter.CategoryFilter.CATEGORY_FILTER_CAMERA) {
                string = getString(R.string.camera_schedule);
            } else if (SchedulePresenter.CategoryFilter.values()[i] == SchedulePresenter.CategoryFilter.CATEGORY_FILTER_ALERTS) {
                string = getString(R.string.alert_schedule);
            }
        }
        textView.setText(string);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this.itemClickListener);
        Device device = BaseActivity.currentGroup;
        // Unlike the title logic, this reads the extra without checking hasCategoryFilter(). The intent
        // may lack extras, in which case the ordinal defaults to 0.
        SchedulePresenter.CategoryFilter categoryFilter = SchedulePresenter.CategoryFilter.values()[getIntent().getIntExtra("categoryFilterKey", 0)];
        this.presenter = new BaseSchedulePresenter(this, device, categoryFilter);
        findViewById(R.id.applyToAllButton).setOnClickListener(this.applyToAllListener);
        AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.applyToAllButton));
    }

    final boolean hasCategoryFilter() {
        // True only when extras exist and contain the key; a present key counts whatever its
        // value, including 0.
        return (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("categoryFilterKey")) ? false : true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume reloads the week when the user comes back from
        // TimeSchedulingActivity, where entries may have changed.
        this.presenter.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.setDevice(BaseActivity.currentGroup);
    }

    @Override
    public final void onSchedulesLoaded(Map<Integer, List<Schedule>> map) {
        runOnUiThread(new DaySchedulingAdapterUpdater(this, map));
    }

    @Override
    public final void onCancel() {
        // Shows the apply-to-all success message from the string resources.
        showDialog(getString(R.string.success), getString(R.string.schedule_applied_to_all), 0);
    }

    @Override
    public final void onError(String str) {
        showDialog(getString(R.string.error), str, 0);
    }

    @Override
    public final void onConfirmed() {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < 7; i++) {
            arrayList.add(new Boolean(true));
        }
        // Reached after the user confirms in YesNoDialog; the apply itself is left to the
        // presenter.
        this.presenter.applyToAll();
    }
}
