/*
 * Binds a list of Clip2 records to list rows and reuses row views through a holder kept in each
 * view's tag. getView chooses the row layout from the type of the hosting activity. It then fills
 * in the title, the description, a relative or absolute start time, the view and like counts, and
 * a minutes:seconds duration, shortening text through truncate on portrait screens. Thumbnails
 * load asynchronously through the shared image loader, with a progress bar shown until loading
 * ends. Typefaces, date formats and one placeholder frame bitmap are built once per adapter
 * instance and shared by every row.
 */
package com.pelvilor.manythingviewer.adapters;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvilor.manythingviewer.Activities.ActivityClipChart;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the caller's list by reference rather than a copy, so the caller's edits appear once the
 * list view is told the data changed.
 */
public class ClipListAdapter extends BaseAdapter {

    private final String tag = ClipListAdapter.class.getSimpleName();
    /**
     * Each adapter instance loads its own copies of three font weights from assets. The 300 weight
     * is used for the duration, the 100 weight for most row text, and the 500 weight for the
     * title.
     */
    Typeface secondsTypeface = Typeface.createFromAsset(PelvilorApplication.getAppContext()
            .getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
    Typeface thinTypeface = Typeface
            .createFromAsset(PelvilorApplication.getAppContext().getAssets(),
                    "fonts/MuseoSans100/MuseoSans100.otf");
    Typeface mediumTypeface = Typeface
            .createFromAsset(PelvilorApplication.getAppContext().getAssets(),
                    "fonts/MuseoSans500/MuseoSans500.otf");
    protected final ArrayList<Clip2> clips;
    private final Context context;
    private final LayoutInflater inflater;
    private final SimpleDateFormat dayFormat;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat monthFormat;
    private final Bitmap placeholderBitmap;
    /**
     * Rewritten on every getView call and read only there. It holds the day number followed by its
     * suffix, for example "22nd".
     */
    private String daySuffix;
    // ordinal suffix for each day of the month, indexed by day number
    private static String[] ordinalSuffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd",
            "th", "th", "th", "th", "th", "th", "th", "st"};

    /**
     * Pins the three shared formats to the device's default time zone at construction, and reads
     * the 12/24-hour setting once here. createPlaceholder must run after context is assigned,
     * because it reads the configuration through it.
     */
    public ClipListAdapter(Activity activity, ArrayList<Clip2> orders) {
        this.clips = orders;
        inflater = LayoutInflater.from(activity);
        context = activity;

        final TimeZone deviceTimeZone = TimeZone.getDefault();
        dayFormat = new SimpleDateFormat("EEE");

        if (DateFormat.is24HourFormat(activity)) {
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            timeFormat = new SimpleDateFormat("h:mm:ss a");
        }
        monthFormat = new SimpleDateFormat("MMM");

        dayFormat.setTimeZone(deviceTimeZone);
        timeFormat.setTimeZone(deviceTimeZone);
        monthFormat.setTimeZone(deviceTimeZone);
        placeholderBitmap = createPlaceholder();
    }

    @Override
    public int getCount() {
        // A null list counts as an empty list.
        return (null == clips) ? 0 : clips.size();
    }

    @Override
    public Object getItem(int position) {
        return clips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Clip2 item = clips.get(position);

        ClipViewHolder holder;
        // A row is inflated only when no recycled view is offered. The holder caches the
        // findViewById lookups, and the view's tag links the two together.
        if (view == null) {
            holder = new ClipViewHolder();
            // The layout depends on which activity hosts the adapter. The null checks below cover
            // widgets that a chosen layout may not contain.
            if (context instanceof ActivityCoverFlowStream) {
                view = inflater.inflate(R.layout.layout_public_clip_item, null);
            } else if (context instanceof ActivityClipChart) {
                view = inflater.inflate(R.layout.layout_clip_chart_item, null);
            }

            holder.title = (TextView) view.findViewById(R.id.clipTitle);
            if (holder.title != null) {
                holder.title.setTypeface(mediumTypeface);
            }

            holder.description = (TextView) view.findViewById(R.id.clipDescription);
            if (holder.description != null) {
                holder.description.setTypeface(thinTypeface);
            }

            holder.time = (TextView) view.findViewById(R.id.time);
            if (holder.time != null) {
                holder.time.setTypeface(thinTypeface);
            }

            holder.views = (TextView) view.findViewById(R.id.views);
            if (holder.views != null) {
                holder.views.setTypeface(thinTypeface);
            }

            holder.likeButton = (ImageView) view.findViewById(R.id.likeButton);
            holder.shareButton = (ImageView) view.findViewById(R.id.shareButton);
            holder.likes = (TextView) view.findViewById(R.id.likes);
            if (holder.likes != null) {
                holder.likes.setTypeface(thinTypeface);
            }

            holder.secondsText = (TextView) view.findViewById(R.id.secondsText);

            if (holder.secondsText != null) {
                holder.secondsText.setTypeface(secondsTypeface);
            }

            holder.thumbImage = (ImageView) view.findViewById(R.id.thumbImage);

            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            holder.frameImage = (ImageView) view.findViewById(R.id.frameImage);

            holder.title.setAllCaps(false);
            view.setTag(holder);
        } else {
            holder = (ClipViewHolder) view.getTag();
        }

        String title = item.title;
        // A literal "null" string is treated like a missing title, and the untitled resource text
        // is shown instead.
        if (null != title && !title.isEmpty() && !title.equalsIgnoreCase("null")) {
            // if the device is held in portrait mode on a narrow screen
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT
                    && AccountManager.instance.screenWidthDp <= 600) {
                // Applies only in portrait at 600dp or narrower. A 40-character title becomes its
                // first 28 characters plus "...". At 349dp or narrower, truncate raises the limit
                // to 30.
                holder.title.setText(truncate(title, 28));
            } else {
                holder.title.setText(title);
            }
        } else {
            holder.title.setText(AppUtils
                    .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                            .untitled));
        }

        String desc = item.description;
        // The description is shown only when the title is non-null as well, so a clip with a null
        // title gets an empty description.
        if (null != desc && !desc.isEmpty() && !desc.equalsIgnoreCase("null") && null != title) {
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT
                    && AccountManager.instance.screenWidthDp <= 600) {
                holder.description.setText(truncate(desc, 70));
            } else {
                holder.description.setText(desc);
            }
        } else {
            // A recycled row must not keep the previous clip's description.
            holder.description.setText("");
        }

        // startTime is treated as epoch milliseconds.
        Date date = new Date(item.startTime);
        // Takes the day of month in the device time zone and uses it directly as the index into
        // ordinalSuffixes, so day 22 gives "22nd". Index 0 is never reached.
        int nd = Integer.parseInt(new SimpleDateFormat("d").format(date));
        daySuffix = nd + ordinalSuffixes[nd];
        String dayOfTheWeek = daySuffix;
        String monthName = monthFormat.format(date);

        String atTime = this.timeFormat.format(date);

        // Builds text of the form weekday, month abbreviation, day with suffix, then "at" and the
        // time, for example "Tue Mar 22nd at 14:05:09".
        String formattedDate = dayFormat.format(date) + " " + monthName + " " + dayOfTheWeek
                + " at " + atTime;
        String thumbUrl = null;
        try {
            // The thumbnail location is derived from the clip id alone.
            thumbUrl = "https://clips-cdn.example/clips/" + item.id + "/thumb.jpg";
        } catch (Exception e) {
            new StringBuilder("Failed to build thumbUrl: ").append(e.toString());
        }

        // cal is set to now minus one day. Comparing both the year and the day of year keeps the
        // yesterday test correct across a year boundary, because add rolls the year back on the
        // first day of a year.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar calCompare = Calendar.getInstance();
        calCompare.setTime(date);

        // This formatter is rebuilt for every row, so unlike timeFormat it picks up a change to
        // the 12/24-hour setting.
        SimpleDateFormat sdfSpecial = null;
        if (DateFormat.is24HourFormat(context)) {
            sdfSpecial = new SimpleDateFormat("HH:mm:ss");
        } else
            sdfSpecial = new SimpleDateFormat("h:mm:ss a");

        sdfSpecial.setTimeZone(TimeZone.getDefault());

        // The order of checks is yesterday, then today, then the full date. Yesterday and today
        // text is cut to 30 characters only in portrait at 600dp or narrower. The full date is cut
        // to 30 in any portrait layout, whatever the screen width.
        if (cal.get(Calendar.YEAR) == calCompare.get(Calendar.YEAR) && cal.get(Calendar
                .DAY_OF_YEAR) == calCompare
                .get(Calendar.DAY_OF_YEAR)) {
            // its yesterday
            String simpleDate = sdfSpecial.format(date);
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT
                    && AccountManager.instance.screenWidthDp <= 600) {
                holder.time.setText(truncate(context.getString(R.string.yesterday) + AppUtils
                        .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                                .custom_public_clip_adapter_at_text) + simpleDate, 30));
            } else {
                holder.time.setText(context.getString(R.string.yesterday) + AppUtils
                        .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                                .custom_public_clip_adapter_at_text) + simpleDate);
            }
        } else if (DateUtils.isToday(item.startTime)) { // or today
            String simpleDate = sdfSpecial.format(date);
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT
                    && AccountManager.instance.screenWidthDp <= 600) {
                holder.time.setText(truncate(context.getString(R.string.today) + AppUtils
                        .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                                .custom_public_clip_adapter_at_text) + simpleDate, 30));
            } else {
                holder.time.setText((context.getString(R.string.today) + AppUtils
                        .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                                .custom_public_clip_adapter_at_text) + simpleDate));
            }
        } else if (context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_PORTRAIT) {
            holder.time.setText(truncate(formattedDate, 30));
        } else {
            holder.time.setText(formattedDate);
        }

        // A clip with shared equal to 1 and allowPelvilor equal to 0 shows the shared-link label
        // instead of its view count.
        if (item.shared == 1 && item.allowPelvilor == 0) {
            holder.views.setText(AppUtils
                    .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                            .shared_link));
        } else {
            // The "%s" placeholder in the resource string is replaced by plain text substitution,
            // not by String.format.
            holder.views.setText(AppUtils
                    .getStringOrEmpty(PelvilorApplication.getAppContext(), R.string
                            .value_views).replace("%s", Integer.toString(item.viewCount)));
        }

        // A zero or negative like count clears the text, so a recycled row does not keep the
        // previous clip's count.
        if (item.likeCount > 0) {
            holder.likes.setText(AppUtils
                    .getStringOrEmpty(PelvilorApplication
                            .getAppContext(), R.string.space_value_likes)
                    .replace("%s", Integer.toString
                            (item
                                    .likeCount)));
        } else {
            holder.likes.setText("");
        }

        // For example, 125,000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "2:05".
        // Minutes are not folded into hours, so 3,725,000 ms shows as "62:05".
        long millis = item.endTime - item.startTime;

        String hms = String
                .format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS
                        .toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(millis)));
        holder.secondsText.setText(hms);

        // download the thumbnail, showing the progress bar while it loads
        if (holder.thumbImage != null) {
            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
            // A final copy of the holder, so the listener below can reach the row's widgets.
            final ClipViewHolder holder2 = holder;

            // A missing URI or a failed load shows the nocamera drawable. The request headers go
            // to the downloader, and results are cached both in memory and on disk.
            DisplayImageOptions.Builder iconsBuilder = new DisplayImageOptions.Builder();
            iconsBuilder.showImageForEmptyUri(R.drawable.nocamera);
            iconsBuilder.showImageOnFail(R.drawable.nocamera);
            iconsBuilder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
            iconsBuilder.delayBeforeLoading(0);
            iconsBuilder.cacheInMemory(true);
            iconsBuilder.cacheOnDisk(true);
            DisplayImageOptions icons = iconsBuilder.build();

            // Hides the image and shows the progress bar while loading. Whether the load succeeds
            // or fails, the image is shown again and the progress bar is hidden.
            imageLoader.displayImage(thumbUrl, holder.thumbImage, icons, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder2.thumbImage.setVisibility(View.GONE);
                    holder2.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    holder2.thumbImage.setVisibility(View.VISIBLE);
                    holder2.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder2.thumbImage.setVisibility(View.VISIBLE);
                    holder2.progressBar.setVisibility(View.GONE);
                }

            });
        }
        // Every row's frame receives the same bitmap instance that the constructor built.
        holder.frameImage.setImageBitmap(placeholderBitmap);

        return view;
    }

    /**
     * Fills a 192x144 bitmap with the app grey in portrait, or plain grey otherwise, decided once
     * at construction. It then draws a rounded rectangle with a radius of 10 in CLEAR mode over
     * the whole area. That erases the interior and leaves colour only in the four corners, which
     * gives a rounded mask for the frame.
     */
    protected Bitmap createPlaceholder() {
        final Paint paint = new Paint();
        final RectF rect = new RectF();
        final Bitmap output = Bitmap.createBitmap(192, 144, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            int pelvilor_grey = PelvilorApplication.getAppContext().getResources().getColor(R
                    .color.pelvilor_grey);
            canvas.drawColor(pelvilor_grey);
        } else {
            canvas.drawColor(Color.GRAY);
        }
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(android.R.color.transparent));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        rect.set(0, 0, 192, 144);
        canvas.drawRoundRect(rect, 10, 10, paint);

        return output;
    }

    /**
     * Keeps the first limitLength characters and appends "..." only when the text is longer than
     * the limit; shorter text comes back unchanged. At 349dp or narrower the limit is forced to 30
     * whatever the caller passed. A 75-character description therefore becomes 70 characters plus
     * "..." at 400dp, and 30 characters plus "..." at 320dp.
     */
    private static String truncate(String text, int limitLength) {
        if (AccountManager.instance.screenWidthDp <= 349) {
            limitLength = 30;
        }
        if (text.length() > limitLength) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i != limitLength; i++) {
                stringBuilder.append(text.charAt(i));
            }

            return stringBuilder.append("...").toString();
        }
        return text;
    }

    /**
     * Holds the widgets of one row view. A field stays null when the inflated layout has no widget
     * with that id.
     */
    static final class ClipViewHolder {

        TextView title;
        TextView description;
        ImageView shareButton;
        ImageView likeButton;
        ImageView thumbImage;
        ImageView frameImage;
        TextView likes;
        TextView views;
        TextView secondsText;
        ProgressBar progressBar;
        TextView time;
    }
}
