/*
 * Shows community clips in a list that can be filtered by a category row and sorted by "time" or
 * "likes". onCreate builds the header, the category buttons from AccountManager.categories, the
 * sort radio group and pull-to-refresh, and each of these controls starts a ClipChartLoadTask. The
 * task fetches a page from the chosen camera's "/communityclips" endpoint and files the clips into
 * the shared AccountManager.messageFilter cache. onPostExecute then reads a filtered snapshot back
 * into the adapter. Every access to that cache is synchronized on it. sortOrder and
 * selectedCategory are static, so a new instance of the screen restores the last choice.
 */
package com.pelvilor.manythingviewer.Activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.EndlessScrollListener;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.JsonRequests;
import com.pelvilor.manythingviewer.Classes.MessageFilter;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.ClipAdapter;
import com.pelvilor.utils.AppUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityClipChart extends ActivityPelvilorActivity
{
    public static final String TAG = ActivityClipChart.class.getSimpleName();

    /** Color to use when category button is selected */
    public static final int pelvilorGrey = PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey);

    /** Keeps track of sort order (most liked vs most recent) */
    private static String sortOrder = "time";

    /**
     * -1 means no category is selected. Any other value is an index into
     * AccountManager.categories, and the same index is used as the button's tag.
     */
    private static int selectedCategory = -1;

    /**
     * This is the list held by the current ClipAdapter. AppUtils.refreshAdapter is given it
     * together with each new snapshot.
     */
    private ArrayList<Clip2> clips;

    /** Clip chart list view */
    private ListView listView;

    /** Container for category icons */
    private HorizontalScrollView categoryScrollView;
    private SwipeRefreshLayout refreshLayout;

    private Typeface typeface;

    /** View of currently selected category (if any) */
    private View selectedView;

    /**
     * A new adapter is created on every full load; append loads keep the current one.
     */
    private ClipAdapter clipAdapter;

    /** Radio group for sort order options */
    private SegmentedGroup segmentedGroup;

    /**
     * This is set when a pull-to-refresh happens while a category is selected. Deselecting that
     * category consumes the flag and clears the cache again.
     */
    private boolean pendingRefresh = false;

    @Override
    protected void onCreate(final Bundle savedinstance)
    {
        super.onCreate(savedinstance);

        setContentView(R.layout.activity_clip_chart);

        RelativeLayout header_layout = (RelativeLayout) findViewById(R.id.header);
        HeaderBar header;

        // The header is optional, so a layout without it still works.
        if(header_layout != null)
        {
            header = new HeaderBar(header_layout, this);
            header.setCenterTextVisibility(View.VISIBLE);
            header.centerText.setText(R.string.clip_chart);

        }

        typeface =  Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
        categoryScrollView = (HorizontalScrollView) findViewById(R.id.categoryScrollView);
        listView = (ListView) findViewById(R.id.listView);
        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // Use a darker tint for installer accounts
        if(AppUtils.isAccountInstaller())
        {
            segmentedGroup.setTintColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
        }

        // Set the correct radio button to be selected
        ((RadioButton)findViewById(sortOrder.equals("time") ? R.id.recentButton : R.id.likedButton)).setChecked(true);
        refreshLayout.setOnRefreshListener(refreshListener);

        clips = new ArrayList<>();

        // The listener is attached after the initial setChecked, so restoring the sort choice does
        // not start a load of its own. The one initial load is started below.
        segmentedGroup.setOnCheckedChangeListener(radioListener);

        addCategoryButtons((LinearLayout)findViewById(R.id.categoryContainer));

        new ClipChartLoadTask(sortOrder, selectedCategory, false).execute();

    }

    /**
     * A full load only reaches the network when filterMessages returns null, so the cache is
     * cleared first to make the refresh fetch again.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            if(selectedCategory != -1)
                pendingRefresh = true;

            synchronized (AccountManager.instance.messageFilter)
            {
                AccountManager.instance.messageFilter.clear();
            }

            new ClipChartLoadTask(sortOrder, selectedCategory, false).execute();
        }
    };

    /**
     * Loads community clips for the given sort order and category and shows them in the list
     * */
    final class ClipChartLoadTask extends AsyncTask
    {
        /** Sort order for clip chart */
        private String sort;

        /** Category value */
        private int categoryId;

        /** Should we append only? */
        private boolean appendOnly;

        /**
         * appendOnly marks a load started by scrolling to the end of the list. Such a load pages
         * further back and leaves the adapter and spinner alone.
         */
        public ClipChartLoadTask(String sort, int categoryId, boolean appendOnly)
        {
            this.sort = sort;
            this.categoryId = categoryId;
            this.appendOnly = appendOnly;
        }

        @Override
        protected void onPreExecute()
        {
            // The refresh spinner is shown only for full loads.
            if(refreshLayout != null && !appendOnly)
                refreshLayout.setRefreshing(true);
        }

        /**
         * The result is always null. onPostExecute reads the clips from the shared cache instead,
         * and a JSONException ends the fetch without an error shown.
         */
        @Override
        protected Object doInBackground(Object[] missedMessages)
        {
            try
            {
                AccountManager account = AccountManager.instance;
                String sort = this.sort;
                int categoryId = this.categoryId;
                boolean appendOnly = this.appendOnly;
                String sessionHash = "";
                String devicePath = "";
                String cameraId = "";

                // Uses the last connected camera in the list. With none connected, the first
                // camera is used, so the request still has a host.
                for(Device device : account.cameras)
                {
                    // motionThumbsKey becomes the request URL prefix and deviceId the uid. For
                    // example, with cameras A off, B on and C on, C is used; with A and B both
                    // off, A is used.
                    if(device.connected || sessionHash.isEmpty())
                    {
                        sessionHash = device.motionThumbsKey;
                        devicePath = device.deviceId;
                    }
                }

                ArrayList<Clip2> clips = null;

                synchronized (account.messageFilter)
                {
                    if(categoryId != -1) {
                        // The selected index is turned into a category id. If the lookup returns
                        // null, clips stays null and a fetch is made.
                        cameraId = MessageFilter.getCategoryIdAt(categoryId);
                        if (cameraId != null) {
                            clips = account.messageFilter.filterMessages(cameraId, sort);
                        }
                    }
                    else
                    {
                        clips = account.messageFilter.filterMessages(null, sort);
                    }
                }

                String createdBeforeValue;
                if (clips != null)
                {
                    // With cached clips, a full load stops here and onPostExecute shows the cache.
                    // Only an append continues and requests the page before the cached clips.
                    if (!appendOnly) return null;

                    Clip2 firstClip = null;

                    if(clips == null)
                        firstClip = null;
                    else if (clips.size() <= 0)
                        firstClip = null;
                    else
                    {
                        /**
                         * Sort clips array by timestamp
                         */
                        synchronized (account.messageFilter)
                        {
                            Collections.sort(clips, Clip2.TIME_ORDER);

                            // After sorting with TIME_ORDER, the first clip's timestamp is sent as
                            // createdbefore for the next page.
                            firstClip = clips.get(0);
                        }
                    }

                    if (firstClip != null)
                    {
                        createdBeforeValue = Long.toString(firstClip.startTime);
                    }
                    else
                    {
                        // With nothing cached, createdbefore is the current time, so paging starts
                        // from now.
                        createdBeforeValue = Long.toString(System.currentTimeMillis());
                    }
                }
                else
                {
                    createdBeforeValue = Long.toString(System.currentTimeMillis());
                }


                // Add request parameters
                final int LIMIT = 60;
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("uid", devicePath));
                params.add(new BasicNameValuePair("sort", sort));
                params.add(new BasicNameValuePair("rankbelow", Float.toString(Float.MAX_VALUE)));
                params.add(new BasicNameValuePair("createdbefore", createdBeforeValue));
                params.add(new BasicNameValuePair("limit", Integer.toString(LIMIT)));
                params.add(new BasicNameValuePair("token", account.authToken));

                if(categoryId != -1)
                    params.add(new BasicNameValuePair("categoryid", cameraId));

                // The URL is the chosen camera's motionThumbsKey followed by "/communityclips".
                JSONObject json = JsonRequests.getJson(sessionHash + "/communityclips", params);

                JSONArray array = json.optJSONArray("result");
                // A response without a "result" array adds nothing, and onPostExecute still shows
                // the current cache.
                if (array == null) return null;

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) continue;
                    Clip2 clip = Clip2.fromJson(object);
                    if (clip == null) continue;

                    // Group the clip under its camera id in the cached clips
                    MessageFilter analytics = account.messageFilter;
                    String key = clip.categoryId;
                    // Clips without a categoryId are not cached, so they are never displayed.
                    if (key != null)
                    {
                        synchronized (analytics)
                        {
                            // The map is created on first use. Each category id gets its own list
                            // on first sight and later clips are appended to it.
                            if (analytics.messagesByType == null)
                                analytics.messagesByType = new HashMap<>();

                            if (!analytics.messagesByType.containsKey(key))
                            {
                                ArrayList<Clip2> cameraClips = new ArrayList<>();
                                analytics.messagesByType.put(key, cameraClips);
                            }

                            analytics.messagesByType.get(key).add(clip);
                        }
                    }
                }
            }
            catch (JSONException e) {}

            return null;
        }

        /**
         * Recomputes the category id from the index the task was built with. It takes a copy of
         * the filtered list inside the lock so the adapter works on a snapshot outside it.
         */
        @Override
        public void onPostExecute(Object object)
        {
            super.onPostExecute(object);

            String cameraId = null;

            if(categoryId != -1)
                cameraId = MessageFilter.getCategoryIdAt(categoryId);

            ArrayList<Clip2> displayClips;
            synchronized (AccountManager.instance.messageFilter)
            {
                displayClips = AccountManager.instance.messageFilter.filterMessages(cameraId, sort);
                if (displayClips != null)
                    displayClips = new ArrayList<>(displayClips);
            }
            if(displayClips != null)
            {
                // Replace existing data source with new one
                if (!appendOnly)
                {
                    // For full loads, the adapter and the scroll listener are rebuilt. The
                    // listener gets the snapshot size minus one, so 60 clips pass 59.
                    clipAdapter = new ClipAdapter(ActivityClipChart.this, clips);

                    if (listView != null)
                    {
                        listView.setAdapter(clipAdapter);
                        // Set scroll listener to load more items when reaching end
                        listView.setOnScrollListener(new EndlessScrollListener(ActivityClipChart.this, autoLoadListener, displayClips.size() - 1));
                    }
                }

                // Refresh adapter with more items
                AppUtils.refreshAdapter(ActivityClipChart.this, clips, displayClips, clipAdapter, listView);
            }

            // The spinner is cleared only for full loads, matching onPreExecute.
            if(refreshLayout != null && !appendOnly)
            {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Adds one button per category entry. The button and its icon both get the id i + 1, and the
     * button's tag is i, the index used by the click listener. For example, entry 0 gets id 1 and
     * tag 0. A JSONException is printed and the button is still added without its name or icon.
     */
    private void addCategoryButtons(LinearLayout container)
    {

        JSONArray categories = AccountManager.instance.categories;

        for(int i = 0; i < categories.length(); i++)
        {
            RelativeLayout button = new RelativeLayout(this);
            button.setId(i + 1);
            // Buttons are at least 80dp square. The icon is 65dp and centered, and the label sits
            // below it.
            button.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            button.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));

            ImageView icon = new ImageView(getApplicationContext());
            icon.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    0);
            icon.setId(i + 1);

            int diameter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(diameter, diameter);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            icon.setLayoutParams(params);

            TextView label = new TextView(getApplicationContext());
            label.setTextColor(Color.BLACK);
            label.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
            label.setTypeface(typeface);
            label.setTextSize(16);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // BELOW resolves the icon's id inside this button's own RelativeLayout, so the
            // repeated ids across buttons do not clash.
            labelParams.addRule(RelativeLayout.BELOW, icon.getId());

            try {
                label.setText(categories.getJSONObject(i).getString("name"));
                ImageLoaderProvider.getImageLoader().displayImage(categories.getJSONObject(i).getString("icon"), icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            button.addView(icon);
            button.addView(label, labelParams);

            button.setTag(i);
            button.setOnClickListener(categoryClickListener);

            container.addView(button);
            // The static selectedCategory highlights the previous choice when the screen is built
            // again.
            if(i == selectedCategory)
            {
                button.setBackgroundColor(pelvilorGrey);
                selectedView = button;
            }

        }
    }

    /**
     * Toggles or moves the selection, then always runs a full load. For example, with nothing
     * selected, tapping index 2 selects it. Tapping 2 again deselects it and clears the cache if
     * pendingRefresh is set. A third tap selects it again, because selectedView still points at
     * it. Tapping another button moves the highlight.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int originalSelection = AppUtils.toInt(v.getTag());
            int newSelection = selectedView != null ? AppUtils.toInt(selectedView.getTag()) : -1;

            if(newSelection == originalSelection)
            {
                if(selectedCategory == -1)
                {
                    selectedCategory = AppUtils.toInt(v.getTag());
                    v.setBackgroundColor(pelvilorGrey);
                }
                else
                {
                    selectedCategory = -1;

                    v.setBackgroundColor(0);

                    if(pendingRefresh)
                    {
                        pendingRefresh = false;
                        synchronized (AccountManager.instance.messageFilter)
                        {
                            AccountManager.instance.messageFilter.clear();
                        }
                    }

                }
            }
            else
            {
                if(selectedView != null)
                {
                    selectedView.setBackgroundColor(0);
                }

                selectedCategory = AppUtils.toInt(v.getTag());
                v.setBackgroundColor(pelvilorGrey);
            }

            selectedView = v;
            new ClipChartLoadTask(sortOrder, selectedCategory, false).execute();
        }
    };

    /**
     * Button ids other than the two handled here leave sortOrder unchanged, but a full load still
     * runs.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i)
        {
            switch (i)
            {
                case R.id.recentButton:
                    sortOrder = "time";
                    break;

                case R.id.likedButton:
                    sortOrder = "likes";
                    break;
            }
            new ClipChartLoadTask(sortOrder, selectedCategory, false).execute();
        }
    };

    /**
     * Handed to EndlessScrollListener, which starts an append load that pages further back under
     * the current sort and category.
     */
    private Runnable autoLoadListener = new Runnable()
    {
        @Override
        public void run()
        {
            new ClipChartLoadTask(sortOrder, selectedCategory, true).execute();
        }
    };
}
