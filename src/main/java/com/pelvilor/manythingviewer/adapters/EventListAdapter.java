/*
 * A ListView adapter that shows a device's Clip events as rows with date, time, duration, an
 * event-type icon and a remotely loaded thumbnail. The constructor sets up date formats in the
 * default time zone and draws one placeholder frame bitmap in advance. getView reuses rows through
 * a ViewHolder, builds the thumbnail URL from the camera and the clip, and relies on
 * getItemViewType to decide whether the upgrade button shows. Dates can be shown relative to today
 * when the account setting is on, and text goes through truncate, which shortens more on narrow
 * screens.
 */
package com.pelvilor.manythingviewer.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adapter for the event list of a device
 */
public class EventListAdapter extends BaseAdapter {

    /**
     * Indexed directly by day of month from 1 to 31, so 2 gives "nd", 11 gives "th", 23 gives "rd"
     * and 31 gives "st".
     */
    private static String[] ordinalSuffixes = {
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "st"
    };


    private final String tag = EventListAdapter.class.getSimpleName();
    private final LayoutInflater inflater;
    private final ArrayList<Clip> events;
    private final Context context;
    private final SimpleDateFormat weekdayFormat;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat monthFormat;
    private final Bitmap placeholderBitmap;
    /**
     * Overwritten on every getView call with the day of the month of the row being bound.
     */
    private String dayText;
    /**
     * Each font is loaded from assets once for each adapter instance.
     */
    Typeface lightTypeface =
            Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
    Typeface boldTypeface =
            Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");

    /**
     * Supplies the thumbnail host key and the device id used in every thumbnail URL.
     */
    private Device camera;

    static final class ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView durationView;
        TextView scoreView;
        ImageView thumbView;
        ProgressBar progressBar;
        ImageView frameView;
        Button upgradeButton;
        ImageView eventTypeView;
    }

    public EventListAdapter(Context context, ArrayList<Clip> items, Device camera) {
        this.camera = camera;
        events = items;
        inflater = LayoutInflater.from(context);
        this.context = context;

        // The zone and the 12/24-hour choice are fixed when the adapter is built, so later changes
        // show only in a new adapter.
        TimeZone tz = TimeZone.getDefault();
        weekdayFormat = new SimpleDateFormat("EEEE");
        if (DateFormat.is24HourFormat(context)) {
            // Times show as 14:05:09 in 24-hour mode and as 2:05:09 PM otherwise.
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            timeFormat = new SimpleDateFormat("h:mm:ss a");
        }
        monthFormat = new SimpleDateFormat("MMM");

        weekdayFormat.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        monthFormat.setTimeZone(tz);

        Paint paint = new Paint();
        RectF rectF = new RectF();
        Bitmap output = Bitmap.createBitmap(192, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Portrait fills with the custom grey and landscape with plain gray. Clearing the
        // full-size rounded rectangle afterwards leaves only the corners coloured, and every row's
        // frame view shares this one bitmap.
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int pelvilor_grey = PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey);
            canvas.drawColor(pelvilor_grey);
        } else {
            canvas.drawColor(Color.GRAY);
        }
        paint.setAntiAlias(true);
        paint.setColor(this.context.getResources().getColor(android.R.color.transparent));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        rectF.set(0, 0, 192, 144);
        canvas.drawRoundRect(rectF, 10, 10, paint);
        placeholderBitmap = output;
    }

    public int getCount() {
        // A null list counts as empty.
        if (events == null) {
            return 0;
        } else {
            return events.size();
        }
    }

    public Object getItem(int position) {
        return events.get(position);
    }

    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an event when the list changes.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final Clip event = events.get(position);
        // The type is applied only when a row is inflated; because getViewTypeCount is 2, ListView
        // reuses a row only for an item of the same type, so the upgrade button's visibility stays
        // correct.
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_event_item, null);
            holder.dateView = (TextView) convertView.findViewById(R.id.eventDate);
            holder.dateView.setTypeface(boldTypeface);
            holder.timeView = (TextView) convertView.findViewById(R.id.eventTime);
            holder.durationView = (TextView) convertView.findViewById(R.id.duration);
            holder.durationView.setTypeface(lightTypeface);
            holder.scoreView = (TextView) convertView.findViewById(R.id.scoreView);
            holder.scoreView.setTypeface(lightTypeface);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.thumbImage);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
            holder.eventTypeView = (ImageView) convertView.findViewById(R.id.eventTypeImage);
            holder.frameView = (ImageView) convertView.findViewById(R.id.frameImage);
            holder.upgradeButton = (Button) convertView.findViewById(R.id.upgradeButton);
            holder.dateView.setAllCaps(false);
            switch (type) {
                case 0:
                    holder.upgradeButton.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.upgradeButton.setVisibility(View.VISIBLE);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // offset is treated as epoch milliseconds.
        Date date = new Date(event.offset);
        // Gives the day of the month without padding, for example "5".
        SimpleDateFormat df = new SimpleDateFormat("d");
        dayText = df.format(date);

        String day = weekdayFormat.format(date);
        String day_ = dayText;
        String time = monthFormat.format(date);
        String time_ = timeFormat.format(date);

        // Joins the weekday name, the short month name and the unpadded day with spaces.
        String eventDate = day + " " + time + " " + day_;

        String thumbUrl = null;
        try {
            // The row's own event gives the alert id (duration). Any exception leaves the URL null.
            thumbUrl = camera.motionThumbsKey + "/getalertthumb/" + camera.deviceId + "/" + event.alertId;
        } catch (Exception e) {
            new StringBuilder("Failed to build thumbUrl: ").append(e.toString());
            thumbUrl = null;
        }

        /**
         *  Set the Event Type icon
         */
        if (AppUtils.isAccountInstaller()) {
            AppUtils.updateEventIcon(holder.eventTypeView, holder.scoreView, null, event, Color.BLACK);
            int pelvilor_dark_grey = PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey);
            holder.scoreView.setTextColor(pelvilor_dark_grey);
            holder.scoreView.setAlpha(0.4f);
            holder.eventTypeView.setAlpha(0.4f);
        } else {
            AppUtils.updateEventIcon(holder.eventTypeView, holder.scoreView, null, event, Color.RED);
        }

        Calendar today_cal, day_cal;

        // Despite its name, this holds one day before now, so the first branch below matches
        // events from yesterday: with today as day 100 of the year, an event on day 99 shows
        // "Yesterday".
        today_cal = Calendar.getInstance();
        today_cal.add(Calendar.DAY_OF_YEAR, -1);
        day_cal = Calendar.getInstance();
        day_cal.setTime(date);

        if (holder.timeView != null) {
            holder.timeView.setTypeface(lightTypeface);
            holder.timeView.setText(truncate(time_, 30));
        }

        if (AccountManager.instance.relativeDates) {
            if ((today_cal.get(Calendar.YEAR) == day_cal.get(Calendar.YEAR)) &&
                    (today_cal.get(Calendar.DAY_OF_YEAR) == day_cal.get(Calendar.DAY_OF_YEAR))) {
                time_ = timeFormat.format(date);
                holder.dateView.setText(truncate(context.getString(R.string.yesterday), 30));
            } else if (DateUtils.isToday(event.offset)) {
                time_ = timeFormat.format(date);
                holder.dateView.setText(truncate(context.getString(R.string.today), 30));
            } else {
                holder.dateView.setText(truncate(eventDate, 30));
            }
        } else {
            holder.dateView.setText(truncate(eventDate, 30));
        }
        /*
         * Show event duration
         */
        String durationHint = context.getString(R.string.duration) + ": " + Long.toString((event.end - event.start) / 1000) + "s";

        //Truncate if zoom factor too small
        if ((AccountManager.instance.screenWidthDp < 350) && (type == 1)) {
            holder.durationView.setText(AccountManager.truncate(durationHint, 6));
        } else {
            holder.durationView.setText(durationHint);
        }
        if (holder.thumbView != null) {
            // Thumbnails are cached in memory and on disk and requested with the provider's
            // headers; a null or failed URL shows the nocamera image. The spinner replaces the
            // thumbnail while it loads.
            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.showImageForEmptyUri(R.drawable.nocamera);
            optionsBuilder.showImageOnFail(R.drawable.nocamera);
            optionsBuilder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
            optionsBuilder.delayBeforeLoading(0);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            imageLoader.displayImage(thumbUrl, holder.thumbView,
                    optionsBuilder.build(),
                    new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.thumbView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            holder.thumbView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap paramBitmap) {
                            holder.thumbView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
        }

        holder.frameView.setImageBitmap(placeholderBitmap);
        return convertView;

    }

    public int getItemViewType(int position) {
        // Returns only 0 or 1, matching the two types that getViewTypeCount declares.
        if (AppUtils.isEventHidden(events, events.get(position)))
            return 1;
        else
            return 0;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * On screens of 349 dp or less the limit is forced to 15 whatever length is passed in. Text
     * longer than the limit keeps its first characters and gains "...", so on a 320 dp screen a
     * 20-character text becomes 15 characters plus "...", 18 in all; shorter text is returned
     * unchanged.
     */
    private static String truncate(String text, int length) {
        int allowed_length = length;
        if (AccountManager.instance.screenWidthDp <= 349) {
            allowed_length = 15;
        }
        if (text.length() > allowed_length) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i != allowed_length; i += 1) {
                sb.append(text.charAt(i));
            }
            sb.append("...");
            text = sb.toString();
        }
        return text;
    }
}
