/*
 * Feeds a ListView with one row per key of a map from position to schedule list; each row shows a
 * day label plus the action labels and short local times of that position's schedules. getView
 * looks up the list by row index, so the map keys are expected to be 0 through size minus one; a
 * missing key yields a null list, and calling size() on it throws. Rows are recycled through a
 * view holder kept in each view's tag. Both text columns are cleared and rebuilt on every bind so
 * that they line up entry by entry.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.List;
import java.util.Map;

final class DayScheduleAdapter extends BaseAdapter {
    /**
     * Keyed by row position, and getCount uses the map size as the row count.
     */
    private final Map<Integer, List<Schedule>> schedules;

    private final class DayViewHolder {
        TextView actionText;
        TextView dayText;
        TextView timeText;

        private DayViewHolder() {
        }
    }

    public DayScheduleAdapter(Map<Integer, List<Schedule>> map) {
        this.schedules = map;
    }

    @Override
    public final int getCount() {
        return this.schedules.size();
    }

    @Override
    public final Object getItem(int i) {
        // Looks up by autoboxed Integer key, not by iteration order, so position 2 returns the
        // list stored under key 2.
        return this.schedules.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        List<Schedule> list = (List) getItem(i);
        // A recycled view already carries the holder that was put in its tag when it was first
        // inflated.
        DayViewHolder dayViewHolder = view == null ? new DayViewHolder() : (DayViewHolder) view.getTag();
        if (view == null) {
            view = LayoutInflater.from(PelvilorApplication.getAppContext()).inflate(R.layout.layout_day_scheduling_item, null);
            dayViewHolder.dayText = (TextView) view.findViewById(R.id.dayText);
            dayViewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
            dayViewHolder.actionText = (TextView) view.findViewById(R.id.actionText);
            dayViewHolder.dayText.setTypeface(AppUtils.getTypefaceForStyle(1));
            dayViewHolder.timeText.setTypeface(AppUtils.getTypefaceForStyle(1));
            dayViewHolder.actionText.setTypeface(AppUtils.getTypefaceForStyle(1));
            view.setTag(dayViewHolder);
        }
        dayViewHolder.dayText.setText(Schedule.getDayName(i));
        TextView textView2 = dayViewHolder.actionText;
        // Clearing first matters because a recycled view may still hold another day's entries, and
        // append would add to them.
        textView2.setText("");
        for (int i2 = 0; i2 < list.size(); i2++) {
            String actionLabel = list.get(i2).getActionLabel();
            SpannableString spannableString = new SpannableString(actionLabel);
            SpannableString spannableString2 = spannableString;
            list.get(i2);
            spannableString2.setSpan(new ForegroundColorSpan(getTextColor(textView2.getContext())), 0, spannableString2.length(), 33);
            // Separators go only between entries, so three schedules give three lines joined by
            // two newlines, and an empty list leaves the text empty.
            if (i2 > 0) {
                textView2.append("\n");
            }
            textView2.append(spannableString2);
        }
        TextView textView3 = dayViewHolder.timeText;
        textView3.setText("");
        // Times are appended in the same order as the actions above, so line n of each column
        // belongs to the same schedule.
        for (int i3 = 0; i3 < list.size(); i3++) {
            String shortLocalTime = list.get(i3).getShortLocalTime();
            SpannableString spannableString3 = new SpannableString(shortLocalTime);
            SpannableString spannableString4 = spannableString3;
            list.get(i3);
            spannableString4.setSpan(new ForegroundColorSpan(getTextColor(textView3.getContext())), 0, spannableString4.length(), 33);
            if (i3 > 0) {
                textView3.append("\n");
            }
            textView3.append(spannableString4);
        }
        return view;
    }

    /**
     * Resolved through the TextView's own context each time a span is built.
     */
    private static int getTextColor(Context context) {
        return context.getResources().getColor(R.color.black);
    }
}
