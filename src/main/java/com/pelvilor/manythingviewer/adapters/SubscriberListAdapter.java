/*
 * Shows an array of names in a RecyclerView, one italic text row per name. The row count is the
 * array length, and each bind sets the text of the row at that index.
 */
package com.pelvilor.manythingviewer.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public final class SubscriberListAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference and never changed here, so it must stay at least as long as the row count
     * the RecyclerView last saw.
     */
    private String[] names;

    public SubscriberListAdapter(String[] names) {
        super();
        this.names = names;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row RecyclerView layout params without
        // attaching it; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_subscriber_item, parent, false);
        return new SubscriberViewHolder(view);

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SubscriberViewHolder)holder).nameText.setText(names[position]);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }
    /**
     * Finds the name view once per inflated row and sets its italic font, so binds only change
     * text.
     */
    public static final class SubscriberViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;

        public SubscriberViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.subscriberNameTextView);
            nameText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.ITALIC));
        }
    }
}
