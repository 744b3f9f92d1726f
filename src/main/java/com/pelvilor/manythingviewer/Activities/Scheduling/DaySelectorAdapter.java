/*
 * Backs the day picker list with seven fixed rows, Monday first through Sunday, built once from
 * string resources. The row at selectedDay is the source day: it shows the given schedules' times
 * and action labels instead of a checkbox. Every other row shows a checkbox that mirrors its
 * DayItem.selected flag. Selection state lives only in the DayItem objects, which
 * DaySelectorItemClickListener flips and DaySelectorApplyListener reads back by position, so row
 * positions serve as day indices.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class DaySelectorAdapter extends BaseAdapter {
    /**
     * Schedules of the source day, only read and drawn only on the selectedDay row.
     */
    private final List<Schedule> schedules;
    /**
     * Row index of the source day, 0 to 6; any other value means no row hides its checkbox.
     */
    private final int selectedDay;
    /**
     * Per-row selection state, in the same order as the positions handed back to the caller.
     */
    private final List<DayItem> days;

    public final class DayItem {
        String name;
        /**
         * Starts false and is flipped by each tap on the row.
         */
        boolean selected;

        public DayItem(String dayName) {
            this.name = dayName;
            this.selected = false;
        }
    }

    private final class DaySelectorViewHolder {
        TextView dayText;
        CheckBox checkBox;
        LinearLayout timeLayout;
        LinearLayout actionLayout;

        private DaySelectorViewHolder() {
        }
    }

    public DaySelectorAdapter(List<Schedule> list, int i) {
        this.schedules = list;
        this.selectedDay = i;
        ArrayList arrayList = new ArrayList();
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.monday)));
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.tuesday)));
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.wednesday)));
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.thursday)));
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.friday)));
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.saturday)));
        arrayList.add(new DayItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.sunday)));
        this.days = arrayList;
    }

    @Override
    public final int getCount() {
        return this.days.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.days.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Comes from the DayItem's identity hash, which stays fixed for a row because the list is
        // built once.
        return this.days.get(i).hashCode();
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        DaySelectorViewHolder daySelectorViewHolder = view == null ? new DaySelectorViewHolder() : (DaySelectorViewHolder) view.getTag();
        if (view == null) {
            view = LayoutInflater.from(PelvilorApplication.getAppContext()).inflate(R.layout.layout_day_selector_item, null);
            daySelectorViewHolder.dayText = (TextView) view.findViewById(R.id.dayText);
            daySelectorViewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            // The timeText and actionText ids refer to LinearLayouts in this row layout, filled
            // with one TextView per schedule.
            daySelectorViewHolder.timeLayout = (LinearLayout) view.findViewById(R.id.timeText);
            daySelectorViewHolder.actionLayout = (LinearLayout) view.findViewById(R.id.actionText);
            daySelectorViewHolder.dayText.setTypeface(AppUtils.getTypefaceForStyle(1));
            view.setTag(daySelectorViewHolder);
        }
        TextView textView = daySelectorViewHolder.dayText;
        List<DayItem> list = this.days;
        textView.setText(list.get(i).name);
        // The source day lists its entries; every other day shows a checkbox
        if (i == this.selectedDay) {
            daySelectorViewHolder.timeLayout.setVisibility(View.VISIBLE);
            daySelectorViewHolder.actionLayout.setVisibility(View.VISIBLE);
            daySelectorViewHolder.checkBox.setVisibility(View.GONE);
            LinearLayout linearLayout = daySelectorViewHolder.timeLayout;
            List<Schedule> list2 = this.schedules;
            // Cleared before adding so a recycled source row keeps no entries from an earlier
            // bind; three schedules give three child views in each column.
            linearLayout.removeAllViews();
            for (int i2 = 0; i2 < list2.size(); i2++) {
                linearLayout.addView(createTimeView(list2.get(i2).getShortLocalTime()));
            }
            LinearLayout linearLayout2 = daySelectorViewHolder.actionLayout;
            List<Schedule> list3 = this.schedules;
            linearLayout2.removeAllViews();
            for (int i3 = 0; i3 < list3.size(); i3++) {
                // createTimeView is reused for action labels, since it only creates and styles a
                // text view.
                linearLayout2.addView(createTimeView(list3.get(i3).getActionLabel()));
            }
        } else {
            // INVISIBLE, unlike GONE, keeps the hidden columns' space in the layout.
            daySelectorViewHolder.timeLayout.setVisibility(View.INVISIBLE);
            daySelectorViewHolder.actionLayout.setVisibility(View.INVISIBLE);
            // a recycled row may have been the source day, whose checkbox was hidden
            daySelectorViewHolder.checkBox.setVisibility(View.VISIBLE);
            // The checked state is set from the model on every bind, because a recycled checkbox
            // keeps whatever state it last showed.
            daySelectorViewHolder.checkBox.setChecked(this.days.get(i).selected);
        }
        return view;
    }

    private static TextView createTimeView(String str) {
        // Each call creates a new view with no parent, which the caller adds to a column.
        TextView textView = new TextView(PelvilorApplication.getAppContext());
        textView.append(str);
        textView.setTypeface(AppUtils.getTypefaceForStyle(1));
        textView.setTextColor(-16777216);
        return textView;
    }
}
