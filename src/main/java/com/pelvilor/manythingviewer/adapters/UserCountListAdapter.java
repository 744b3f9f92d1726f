/*
 * Shows parallel arrays of names and camera counts in a RecyclerView, one row per name. Each row
 * shows the name in italics, and under it the localized cameras label followed by that entry's
 * count. The row count comes from names, so counts must be at least as long.
 */
package com.pelvilor.manythingviewer.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public final class UserCountListAdapter extends RecyclerView.Adapter {

    private String[] names;
    /**
     * Indexed by the same position as names; a shorter array throws ArrayIndexOutOfBoundsException
     * when a later row is bound.
     */
    private int[] counts;

    public UserCountListAdapter(String[] names, int[] counts) {
        super();
        this.names = names;
        this.counts = counts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_item, parent, false);
        return new UserCountViewHolder(view);

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserCountViewHolder userCountViewHolder = ((UserCountViewHolder)holder);
        userCountViewHolder.nameText.setText(names[position]);
        // The label comes from AppUtils.getStringOrEmpty, then a space and the count; with a count
        // of 3 the text is the label, a space and 3.
        userCountViewHolder.secondaryText.setText(String.format("%s %s", AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cameras_), counts[position]));
    }

    @Override
    public int getItemCount() {
        // Only names sets the count, so any extra counts entries are never shown.
        return names.length;
    }
    /**
     * Finds both text views once per inflated row and sets their fonts, so binds only change text.
     */
    public static final class UserCountViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView secondaryText;

        public UserCountViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.userNameTextView);
            secondaryText = (TextView) v.findViewById(R.id.secondaryTextView);
            nameText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.ITALIC));
            secondaryText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
        }
    }
}
