/*
 * Shows parallel arrays of names and secondary strings in a RecyclerView, one row per name. Each
 * row shows the name in italics, with the matching secondary value below it in the normal font.
 * The row count comes from names, so secondaryValues must be at least as long.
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

public final class UserListAdapter extends RecyclerView.Adapter {

    private String[] names;
    /**
     * Matched to names by index; a shorter array throws ArrayIndexOutOfBoundsException when a
     * later row is bound.
     */
    private String[] secondaryValues;

    public UserListAdapter(String[] names, String[] secondaryValues) {
        super();
        this.names = names;
        this.secondaryValues = secondaryValues;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_item, parent, false);
        return new UserViewHolder(view);

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = ((UserViewHolder)holder);
        userViewHolder.nameText.setText(names[position]);
        // Formatting with %s turns a null entry into the text "null" instead of an empty line.
        userViewHolder.secondaryText.setText(String.format("%s", secondaryValues[position]));
    }

    @Override
    public int getItemCount() {
        // Only names sets the count, so any extra secondary values are never shown.
        return names.length;
    }
    /**
     * Finds both text views once per inflated row and sets their fonts, so binds only change text.
     */
    public static final class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView secondaryText;

        public UserViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.userNameTextView);
            secondaryText = (TextView) v.findViewById(R.id.secondaryTextView);
            nameText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.ITALIC));
            secondaryText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
        }
    }
}
