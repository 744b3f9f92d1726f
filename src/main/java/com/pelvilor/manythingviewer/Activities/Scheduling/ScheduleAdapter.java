/*
 * Feeds one list of schedules to a list view, one row per entry, showing its action label and
 * short time in bold black text. Rows are recycled through a ViewHolder stored in the row's tag.
 * Each bind rewrites the holder's position and the delete icon's tag, so the two shared click
 * listeners report the row's current index to the ScheduleAdapterListener.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.List;

final class ScheduleAdapter extends BaseAdapter {

    //region fields
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The delete icon's tag is the Integer row index set in getView.
            listener.onDeleteRequested((int)v.getTag());
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag is its holder, whose position getView updates on every bind.
            int position = ((ViewHolder)v.getTag()).position;
            listener.onScheduleSelected(ScheduleAdapter.this, position);
        }
    };

    private final List<Schedule> schedules;
    private final ScheduleAdapterListener listener;
    //endregion

    //region ctr
    public ScheduleAdapter(List<Schedule> schedules, ScheduleAdapterListener listener) {
        // The list is used as given, so changes to it appear once the adapter is told its data
        // changed.
        this.schedules = schedules;
        this.listener = listener;
    }
    //endregion

    //region overrides

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int i) {
        return schedules.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row index doubles as the id, so an entry's id changes when entries before it are
        // added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Schedule schedule = (Schedule) getItem(i);
        ViewHolder holder;
        // Only a new row looks up its views, sets fonts and attaches listeners; a recycled row
        // takes all of these from its holder.
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(PelvilorApplication.getAppContext());
            view = layoutInflater.inflate(R.layout.layout_time_scheduling_item, null);
            holder.actionText = (TextView) view.findViewById(R.id.actionText);
            holder.timeText = (TextView) view.findViewById(R.id.timeText);
            holder.deleteImage = (ImageView) view.findViewById(R.id.deleteScheduleImage);
            holder.actionText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
            holder.timeText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
            holder.deleteImage.setOnClickListener(deleteClickListener);
            view.setOnClickListener(itemClickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.actionText.setText(schedule.getActionLabel());
        holder.timeText.setText(schedule.getShortLocalTime());
        holder.actionText.setTextColor(textColor(holder.actionText.getContext()));
        holder.timeText.setTextColor(textColor(holder.timeText.getContext()));
        // Must be set on every bind, because a recycled row may have shown a different index.
        holder.deleteImage.setTag(i);
        holder.position = i;
        return view;
    }
    //endregion

    //region utility
    private static int textColor(Context context) {
        return context.getResources().getColor(R.color.black);
    }


    private final class ViewHolder {
        TextView actionText;
        TextView timeText;
        ImageView deleteImage;
        int position;
    }
    //endregion
}
