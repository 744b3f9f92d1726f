/*
 * Shows a list with one row per ListItem: the row displays the item's title, and tapping it runs
 * the item's Runnable. getView inflates a row only when no recycled view is passed in. It caches
 * the row's child views in a ListViewHolder stored as the row's tag, then rebinds the title and
 * click handler on every call. A tapped row is tinted, and the next bind restores the background
 * saved when the row was inflated.
 */
package com.pelvilor.manythingviewer.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public final class CustomListAdapter2 extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ListItem> items;
    private final Activity activity;
    /**
     * Loaded from the app's assets once per adapter instance, then applied to the title of each
     * newly inflated row.
     */
    private final Typeface typeface = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
    public CustomListAdapter2(Activity activity, ArrayList<ListItem> items) {
        this.items=items;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when items are inserted into or removed from the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListViewHolder viewHolder;
        // Theming, the font and the saved default background are set only when a row is inflated,
        // so a recycled row keeps whatever it got at that point.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_custom_list_item, null);
            viewHolder = new ListViewHolder();
            viewHolder.background = (RelativeLayout) convertView.findViewById(R.id.background);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.textView1);
            viewHolder.titleText.setTypeface(this.typeface);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.imageView1);
            if (AppUtils.isAccountInstaller()) {
                viewHolder.background.setBackgroundColor(activity.getResources().getColor(R.color.pelvilor_grey_background));
                viewHolder.titleText.setTextColor(activity.getResources().getColor(R.color.pelvilor_dark_grey));
                viewHolder.iconImage.setImageResource(R.drawable.black_arrow);
            }
            // Taken after the installer theming so that each later bind can restore it and clear a
            // tap highlight left on a reused row.
            viewHolder.defaultBackground = convertView.getBackground();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        viewHolder.titleText.setText(items.get(position).title);

        final View rowView = convertView;
        // Needed because a recycled row may still show the tint from an earlier tap on whichever
        // item it displayed before.
        rowView.setBackgroundDrawable(viewHolder.defaultBackground);

        // The handler is replaced on each bind, so it looks up the item at this row's current
        // position; when that item's action is null, the tap only tints the row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable action = items.get(position).action;
                rowView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4df3f3f3")));
                if (action != null) {
                    action.run();
                }
            }
        });
        return convertView;
    }

    /**
     * One list entry: title is the row text, and action runs on tap or is skipped when null.
     */
    public static final class ListItem {
        String title;
        Runnable action;

        public ListItem(String title, Runnable action) {
            this.title = title;
            this.action = action;
        }
    }
    static final class ListViewHolder {
        TextView titleText;
        RelativeLayout background;
        ImageView iconImage;
        Drawable defaultBackground;
    }

}
