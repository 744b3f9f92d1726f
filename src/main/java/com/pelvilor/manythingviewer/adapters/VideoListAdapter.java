/*
 * Shows VideoItem entries as list rows with a state line, a phone name, a thumbnail loaded by the
 * shared image loader and a rounded orange frame. Rows are recycled through a holder kept in each
 * view's tag. The list is loosely typed, and each element is cast to VideoItem when its row is
 * bound.
 */
package com.pelvilor.manythingviewer.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.VideoItem;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

public final class VideoListAdapter extends BaseAdapter {

    private final Activity activity;

    private final Typeface thinTypeface = Typeface
            .createFromAsset(PelvilorApplication.getAppContext().getAssets(),
                    "fonts/MuseoSans100/MuseoSans100.otf");
    private final Typeface lightTypeface = Typeface
            .createFromAsset(PelvilorApplication.getAppContext().getAssets(),
                    "fonts/MuseoSans300/MuseoSans300.otf");
    /**
     * Every element must be a VideoItem, or the cast in getView throws a ClassCastException.
     */
    private final ArrayList<?> items;
    private final LayoutInflater inflater;

    public VideoListAdapter(Activity activity, ArrayList<?> orders) {
        items = orders;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return (null == items) ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        VideoViewHolder holder;
        if (view == null) {
            // The same layout is used for every row, and the state and phone name widgets are
            // assumed to be present in it.
            view = inflater.inflate(R.layout.layout_video_item, null);
            holder = new VideoViewHolder();
            holder.state = (TextView) view.findViewById(R.id.state);
            holder.state.setTypeface(lightTypeface);
            holder.phoneName = (TextView) view.findViewById(R.id.phonename);
            holder.phoneName.setTypeface(thinTypeface);
            holder.idText = (TextView) view.findViewById(R.id.id);
            holder.thumbImage = (ImageView) view.findViewById(R.id.thumbImage);
            holder.frameImage = (ImageView) view.findViewById(R.id.frameImage);
            view.setTag(holder);
        } else {
            holder = (VideoViewHolder) view.getTag();
        }
        VideoItem vi = (VideoItem) items.get(position);

        // The state styling, with no forced capitals and a 12sp size, is reapplied on every bind,
        // including for recycled rows.
        holder.state.setAllCaps(false);

        holder.state.setText(vi.stateText);
        holder.state.setTextSize(12);
        holder.phoneName.setText(vi.phoneName);
        // Uses the same loader options as the clip list but without a progress listener. A null or
        // empty thumbnailUrl shows the nocamera drawable.
        if (holder.thumbImage != null) {
            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
            DisplayImageOptions.Builder iconsBuilder = new DisplayImageOptions.Builder();
            iconsBuilder.showImageForEmptyUri(R.drawable.nocamera);
            iconsBuilder.showImageOnFail(R.drawable.nocamera);
            iconsBuilder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
            iconsBuilder.delayBeforeLoading(0);
            iconsBuilder.cacheInMemory(true);
            iconsBuilder.cacheOnDisk(true);
            DisplayImageOptions icons = iconsBuilder.build();
            imageLoader.displayImage(vi.thumbnailUrl, holder.thumbImage, icons);
        }

        ImageView frameImage = holder.frameImage;

        // A fresh 192x144 bitmap is drawn for every bound row rather than shared between rows. It
        // is filled orange, then a rounded rectangle with a radius of 10 is cleared across the
        // whole area, which leaves orange only in the corners.
        final Paint paint = new Paint();
        final RectF rect = new RectF();
        final Bitmap output = Bitmap.createBitmap(192, 144, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        int pelvilor_orange = PelvilorApplication.getAppContext().getResources().getColor(R
                .color.pelvilor_orange);
        canvas.drawColor(pelvilor_orange);
        paint.setAntiAlias(true);
        paint.setColor(activity.getResources().getColor(android.R.color.transparent));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        rect.set(0, 0, 192, 144);
        canvas.drawRoundRect(rect, 10, 10, paint);

        frameImage.setImageBitmap(output);


        return view;
    }

    static final class VideoViewHolder {

        TextView state;
        TextView idText;
        TextView phoneName;
        ImageView thumbImage;
        ImageView frameImage;
    }
}
