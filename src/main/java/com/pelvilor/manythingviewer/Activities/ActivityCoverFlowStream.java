/*
 * Shows one camera's detail screen: a live view area that plays a MediaPlayer stream or shows
 * still images, above a list that switches between events, shared clips and push-to-talk through a
 * segmented control. onCreate picks the current device (possibly from a pending login id), wires
 * the views, calls connect, creates a DeviceSettingsSync whose callbacks go to refreshUi, and
 * starts a StatusThread. The StatusThread polls about once a second and calls applyDeviceState,
 * which turns the device status and stillMode into status text and calls startStream or
 * stopStream; lastMode records the mode already acted on, so a stream starts only when that mode
 * changes. RefreshTask fetches alerts in the background and rebuilds or refreshes the list
 * adapters according to viewMode (0 events, 1 clips). A calendar popup limits selectable days to
 * those in currentGroup.names, and loadEventsForSelectedDate fetches one day's events through a
 * debounced Timer.
 */
package com.pelvilor.manythingviewer.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.support.TalkbackRecorder;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.EndlessScrollListener;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Classes.PerformanceTimer;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.DismissEndListener;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorCustom.SwipeDismissTouchListener;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.ClipListAdapter;
import com.pelvilor.manythingviewer.adapters.EventListAdapter;
import com.pelvilor.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class ActivityCoverFlowStream extends ActivityPelvilorActivity implements SwipeDismissTouchListener.DismissCallback {

    static final String TAG7 = ActivityCoverFlowStream.class.getSimpleName();
    RelativeLayout talkBackLayout;
    Switch repeatSwitch;
    private ImageView settingsCog;
    RelativeLayout micButton;
    TextView pressButtonText;
    ProgressBar talkProgressBar;
    ProgressBar talkButtonProgressBar;
    TextView micButtonText;
    TextView emptyClipsText;
    LinearLayout clipChartButton;
    /**
     * Selects which list the list view shows: 0 is events (Clip items in currentGroup.clips) and 1
     * is clips (Clip2 items in currentGroup.entries). Choosing the talk tab leaves it unchanged,
     * so the last list mode still governs item clicks and refreshes.
     */
    int viewMode = 0;
    private TextView clipChartText;

    private RelativeLayout backgroundLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout contentLayout1;
    private RelativeLayout calendarBarLayout;

    /**
     * Holds only RECORD_AUDIO. It is requested with request code 0 from the talk tab, and
     * onRequestPermissionsResult handles that same code.
     */
    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

    private HeaderBar header;
    DeviceSettingsSync deviceSettingsSync;

    private com.facebook.CallbackManager callbackManager;

    /**
     * Replaced by startStatusThread and set to null by stopStatusThread. The player callbacks in
     * startStream check it before they clear lastMode, so they do nothing to it once the thread
     * has been stopped.
     */
    private StatusThread statusThread;
    /**
     * Created in rebuildAdapters for events mode only, with a threshold of 59.
     * loadEventsForSelectedDate writes lastLoadedCount back to 59 after fetching a day.
     */
    private EndlessScrollListener scrollListener;

    private View calendarPopupView;
    /**
     * Null while no calendar day is chosen. While it is set, refreshUi does not refill the events
     * list from cached clips, because the list holds the chosen day's fetch.
     */
    private CalendarDay selectedDate;
    private MaterialCalendarView calendarView;
    private TextView calendarDateText;
    private ImageButton prevDateButton;
    private ImageButton nextDateButton;
    private ImageButton cancelButton;
    PopupWindow calendarPopup;

    private RelativeLayout hidingEventsLayout;
    private TextView hidingEventsText;

    /**
     * Debounces day fetches. Each call to loadEventsForSelectedDate cancels the pending task
     * before scheduling a new one, so only the last date picked is fetched.
     */
    private Timer eventsTimer;
    /**
     * Delay before a scheduled day fetch. It starts at 0, becomes 1000 once a fetch begins, and
     * resetTimer sets it back to 0 two seconds later. A day picked within that window therefore
     * waits one second before its fetch, and a day picked later is fetched at once.
     */
    private int eventsDelayMs = 0;
    private Timer resetTimer;

    /**
     * Timing session for one live view. It is created when a player is built, and it is finished
     * and cleared either on the first acquired surface ("showframe") or in stopStream ("cancel").
     */
    private PerformanceTimer viewSession;
    /**
     * Written from the touch handler on the UI thread and read or written from other threads,
     * hence volatile.
     */
    volatile boolean talkActive = false;
    /**
     * Checked on each touch-down; while true, a new recording is not started.
     */
    volatile boolean talkInProgress = false;
    boolean initialized;
    /**
     * True until the first RefreshTask completes. canSwipe returns false while it is true, so rows
     * cannot be swiped before the list has been loaded once.
     */
    boolean deleteEnabled = true;
    /**
     * Makes the "Live feed unavailable" dialog appear at most once for each instance of this
     * screen.
     */
    private Boolean unavailableAlertShown = false;

    boolean paused = false;

    /**
     * Both typefaces are loaded from the application's assets when the activity object is
     * constructed, before onCreate runs.
     */
    private final Typeface museoLightFont = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
    private final Typeface museoThinFont = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");

    /**
     * Null until the first stream start. It is built and closed on the UI thread inside
     * startStream and stopStream, and its lifecycle is forwarded from onStart, onStop, onPause and
     * onDestroy.
     */
    MediaPlayer player;
    ImageView stillImage;

    private TextView infoText;

    ProgressBar loadingBar;
    private TextView statusText;
    private ImageView plugIcon;
    private ImageView batteryIcon;
    private TextView batteryPercentage;

    private TextView titleText;
    TextView hintText;
    ListView listView;
    private EventListAdapter eventAdapter;
    private ClipListAdapter clipAdapter;
    SwipeRefreshLayout swipeContainer;
    private SwipeDismissTouchListener swipeTouchListener;
    private ArrayList<Clip> events;
    private ArrayList<Clip2> clips;
    private SegmentedGroup segmentedGroup;
    private RadioButton eventButton;
    private ImageView calendarIcon;

    /**
     * Handles a click on the header's right image: the title becomes editable, the soft keyboard
     * is shown, and the editor action saves the new device name.
     */
    HeaderBar.HeaderClickListener headerEditCallback = new HeaderBar.HeaderClickListener() {
        @Override
        public final void onRightClick() {
            header.setCenterTextEnabled(true);
            header.centerText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                    // The save runs on a new thread because it registers the name, logs in again
                    // and sends settings. Demo accounts skip the save, but they still leave edit
                    // mode and copy the edited text into the title on the UI thread.
                    new Thread() {
                        @Override
                        public final void run() {
                            if (!AppUtils.isDemoAccount()) {
                                showDialog("", "", 13);
                                AppUtils.registerPhoneName(getCurrentGroup().deviceId, header.centerText.getText().toString());
                                AccountManager.instance.login();
                                if (deviceSettingsSync != null) {
                                    // The new name and the user who set it are written to the
                                    // local settings and committed first, and then only these two
                                    // keys are sent for the device.
                                    deviceSettingsSync.getEditor().putString("DeviceName", header.centerText.getText().toString());
                                    deviceSettingsSync.getEditor().putString("LastSetBy", deviceSettingsSync.getCurrentUser());
                                    deviceSettingsSync.getEditor().commit();
                                    deviceSettingsSync.sendSettings(new String[]{"DeviceName", "LastSetBy"});
                                }
                                dismissDialog();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    header.setCenterTextEnabled(false);
                                    titleText.setText(header.centerText.getText().toString());
                                }
                            });
                        }
                    }.start();
                    // Returning true consumes every editor action, so the rename runs for any
                    // action id the keyboard sends.
                    return true;
                }
            });
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(header.centerText, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Handles a pending login id of the form "user.serial", split on dots; for example
        // "owner.SN42" gives user "owner" and serial "SN42". The first part must match
        // lastLoggedInUser, ignoring case; otherwise an error dialog is shown and no device is
        // chosen from it. The pending id is cleared afterwards, so it is handled once.
        if (ActivityMainActivity.pendingUserId != null) {
            boolean deviceFound = false;
            String usertoLogin = ActivityMainActivity.pendingUserId;
            // A missing preference reads as the string "null", and that string is treated as no
            // registered user.
            String registeredUsername = AccountManager.instance.prefs.getString("lastLoggedInUser", "null");
            String[] usertoLoginArr = usertoLogin.split("\\.");
            if (registeredUsername != null && !registeredUsername.equalsIgnoreCase("null") && registeredUsername.equalsIgnoreCase(usertoLoginArr[0])) {
                String serialNo = usertoLoginArr[1];
                // The loop does not break, so if several devices match the serial, the last one
                // becomes the current group.
                for (int i = 0; i < AccountManager.instance.devices.size(); i++) {
                    if (AccountManager.instance.devices.get(i).serial.equalsIgnoreCase(serialNo)) {
                        currentGroup = AccountManager.instance.devices.get(i);
                        deviceFound = true;
                    }
                }
                // When the serial is not among the devices, a matching camera is added to devices,
                // made current, and its id is removed from cameraIds, which is then saved.
                if (deviceFound == false) {
                    for (int i = 0; i < AccountManager.instance.cameras.size(); i++) {
                        if (AccountManager.instance.cameras.get(i).serial.equalsIgnoreCase(serialNo)) {
                            AccountManager.instance.devices.add(AccountManager.instance.cameras.get(i));
                            currentGroup = AccountManager.instance.cameras.get(i);
                            for (int j = 0; j < AccountManager.instance.cameraIds.size(); j++) {
                                if (AccountManager.instance.cameraIds.get(j).equalsIgnoreCase(serialNo)) {
                                    AccountManager.instance.cameraIds.remove(j);
                                    AccountManager.instance.saveAccountIds();
                                }
                            }
                        }
                    }

                }

            } else {
                Analytics.logPopupView("login_no_longer_valid_p");
                showDialog(AppUtils.getStringOrEmpty(this, R.string.error), AppUtils.getStringOrEmpty(this, R.string.alert_for_different_user), 0);
            }
            ActivityMainActivity.pendingUserId = null;
        }
        setContentView(R.layout.activity_coverflow_livestream);

        Analytics.logPageView("device_dtls_v");

        // The shared AccountManager gets a pageLimit of 60 before this screen makes its first
        // fetch.
        AccountManager.instance.pageLimit = 60;
        // default header in use
        RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.header);

        // The header view is optional in the layout. Without it, a detached TextView stands in as
        // the title target.
        if (headerBar != null) {
            header = new HeaderBar(headerBar, this);
            header.setLeftVisibility(0);
            header.setRightImageVisibility(0);
            Device.applyVisibility(currentGroup, header.rightImage, View.VISIBLE);
            this.titleText = header.centerText;
        } else {
            this.titleText = new TextView(this);
        }
        this.titleText = header.centerText;

        // IP cameras get the installer layout for the segmented group. It has to be inflated into
        // relativeLayout1 before the segmented group, the event button and the other tab views are
        // looked up below.
        int segmentGroupLayoutResourceId = currentGroup.isIpCam() ? R.layout.layout_segmented_group_for_installers : R.layout.layout_segmented_group_basic;
        getLayoutInflater().inflate(segmentGroupLayoutResourceId, (ViewGroup) findViewById(R.id.relativeLayout1));
        listView = (ListView) findViewById(R.id.listView);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        eventButton = (RadioButton) findViewById(R.id.eventButton);
        emptyClipsText = (TextView) findViewById(R.id.emptyPublicClipsText);
        clipChartButton = (LinearLayout) findViewById(R.id.clipChartButton);
        clipChartText = (TextView) findViewById(R.id.clipChartText);
        calendarIcon = (ImageView) findViewById(R.id.calendar);
        talkBackLayout = (RelativeLayout) findViewById(R.id.talkBackLayout);
        repeatSwitch = (Switch) findViewById(R.id.repeatSwitch);
        micButton = (RelativeLayout) findViewById(R.id.micButton);
        pressButtonText = (TextView) findViewById(R.id.pressButtonText);
        talkProgressBar = (ProgressBar) findViewById(R.id.talkProgressBar);
        talkButtonProgressBar = (ProgressBar) findViewById(R.id.progressBarTalkButton);
        micButtonText = (TextView) findViewById(R.id.micButtonText);
        stillImage = (ImageView) findViewById(R.id.imageView1);

        infoText = (TextView) findViewById(R.id.textView1);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar1);
        statusText = (TextView) findViewById(R.id.statusText);
        plugIcon = (ImageView) findViewById(R.id.plug);
        batteryIcon = (ImageView) findViewById(R.id.batterylevel);
        batteryPercentage = (TextView) findViewById(R.id.batteryLevelPercentage);
        settingsCog = (ImageView) findViewById(R.id.settingsCog);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background);
        contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        contentLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        calendarBarLayout = (RelativeLayout) findViewById(R.id.relativeLayout12);
        calendarDateText = (TextView) findViewById(R.id.calendarDate);
        calendarDateText.setText("");
        prevDateButton = (ImageButton) findViewById(R.id.prevDateButton);
        nextDateButton = (ImageButton) findViewById(R.id.nextDateButton);
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        hidingEventsLayout = (RelativeLayout) findViewById(R.id.relativeLayoutHidingEvents);
        hidingEventsText = (TextView) findViewById(R.id.textViewHidingEvents);

        // Until a thumbnail loads, the still area shows the grey background and the nocamera
        // drawable, with the loading bar visible.
        loadingBar.setVisibility(View.VISIBLE);
        stillImage.setVisibility(View.VISIBLE);
        stillImage.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey));
        stillImage.setImageDrawable(getResources().getDrawable(R.drawable.nocamera));
        // The thumbnail URL is motionThumbsKey, then "/getthumb/", then deviceId, lastThumb and
        // the user token, as path segments.
        String imageUrl = currentGroup.motionThumbsKey + "/getthumb/" + currentGroup.deviceId
                + "/" + currentGroup.lastThumb + "/" + AccountManager.instance.userToken;

        ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
        ImageView displayImageView = stillImage;
        // An empty URI or a failed load both show nocamera. The provider's request headers go to
        // the downloader, and the result is cached in memory and on disk.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.nocamera);
        builder.showImageOnFail(R.drawable.nocamera);
        builder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
        builder.delayBeforeLoading(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        imageLoader.displayImage(imageUrl, displayImageView, builder.build());

        AppUtils.updateBatteryViews(this, plugIcon, batteryIcon, true, batteryPercentage, currentGroup.battery,
                currentGroup.onMains, currentGroup.stalePower);

        // The Facebook SDK is initialised before its callback manager is created; onActivityResult
        // forwards login results to that manager.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = new com.facebook.internal.CallbackManagerImpl();

        if (AppUtils.isAccountInstaller()) {
            segmentedGroup.setTintColor(Color.DKGRAY);
        }
        if (pressButtonText != null) {
            pressButtonText.setTypeface(museoLightFont);
        }
        if (talkProgressBar != null) {
            talkProgressBar.setMax(100);
        }
        if (clipChartText != null) {
            clipChartText.setTypeface(museoLightFont);
        }
        if (emptyClipsText != null) {
            emptyClipsText.setTypeface(museoLightFont);
        }
        // Listener setup runs inside one try block. An exception skips the remaining wiring, but
        // onCreate still goes on to reset paging, connect and start the status thread.
        try {
            initialized = false;

            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            this.titleText.setTypeface(museoLightFont);
            this.titleText.setText(AccountManager.truncate(currentGroup.sortKey, 24));

            // The swipe listener calls back into this activity through canSwipe, onDismissSwipe,
            // onDismiss and onDismissBatch.
            swipeTouchListener = new SwipeDismissTouchListener(listView, this);
            listView.setOnTouchListener(swipeTouchListener);

            hintText = (TextView) findViewById(R.id.hint);
            if (hintText != null) {
                hintText.setTypeface(museoThinFont);
            }

            // The event tab is checked before the segmented group's change listener is attached
            // below, so this toggle does not trigger an adapter rebuild.
            if (!eventButton.isChecked()) {
                eventButton.toggle();
            }

            settingsCog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityCoverFlowStream.this, ActivitySettingsNew.class).putExtra("menuScreen", 0);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_to_left, R.anim.stay);
                    Analytics.logButtonClick("device_dtls_settings_b");
                }
            });

            header.listener = headerEditCallback;

            // Maps a tapped row to the item shown. In clips mode the adapter is filled from
            // sortClips(entries), which sorts entries itself, so a row position indexes
            // currentGroup.entries directly.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                    if (viewMode == 0) {
                        Clip playClip;
                        try {
                            playClip = ((ArrayList<Clip>) currentGroup.clips).get(position);
                        } catch (IndexOutOfBoundsException ex) {
                            // The list changed underneath the click
                            return;
                        }

                        // The player screen reads the event from BaseActivity.currentItem.
                        setCurrentItem(playClip);
                        Intent intent = new Intent(ActivityCoverFlowStream.this, ActivityEventFlow.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
                        Analytics.logButtonClick("device_dtls_event_b");
                    } else if (viewMode == 1) {
                        ArrayList<Clip2> entries = currentGroup.entries;
                        // A null list or a position past the end is ignored, for example a tap
                        // arriving after entries was cleared.
                        if (entries == null || position >= entries.size()) {
                            return;
                        }
                        Clip2 playClip = entries.get(position);

                        // The player screen reads the clip from BaseActivity.currentEntry.
                        setCurrentEntry(playClip);
                        Intent intent = new Intent(ActivityCoverFlowStream.this, ActivityPublicClipFlow.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
                        Analytics.logButtonClick("device_dtls_clip_b");
                    }
                }
            });

            // A pull to refresh runs a quick refresh. The adapters are kept, and the spinner shown
            // by the pull gesture is turned off in onPostExecute.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    new RefreshTask(true).execute();
                }

            });

            // Switches between the three tabs. The events and clips tabs set viewMode, show the
            // list and rebuild the adapters from cached data. The talk tab hides the calendar and
            // needs microphone permission first.
            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.eventButton) {
                        Analytics.logButtonClick("device_dtls_events_b");
                        viewMode = 0;
                        swipeContainer.setVisibility(View.VISIBLE);
                        talkBackLayout.setVisibility(View.GONE);
                        repeatSwitch.setVisibility(View.GONE);
                        showCalendarButton();
                        // rebuildAdapters is called without execute, so it only rebuilds the lists
                        // from data already cached on the device and fetches nothing.
                        new RefreshTask(false).rebuildAdapters();
                    } else if (checkedId == R.id.clipsButton) {
                        Analytics.logButtonClick("device_dtls_clips_b");
                        viewMode = 1;
                        swipeContainer.setVisibility(View.VISIBLE);
                        talkBackLayout.setVisibility(View.GONE);
                        repeatSwitch.setVisibility(View.GONE);
                        hideCalendarButton();
                        new RefreshTask(false).rebuildAdapters();
                    } else if (checkedId == R.id.talkButton) {
                        Analytics.logButtonClick("device_dtls_talk_b");
                        hideCalendarButton();
                        // If permission is already granted the talk controls appear at once.
                        // Otherwise the request's result arrives in onRequestPermissionsResult
                        // with code 0.
                        if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                            showTalkButton();
                        } else {
                            requestPermissions(permissions, 0);
                        }
                    }
                }
            });

            if (calendarIcon != null) {
                calendarIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null view skips only the analytics event; the popup is shown in either
                        // case.
                        if (v != null)
                            Analytics.logButtonClick("device_dtls_calendar_b");
                        showCalendarPopup();
                    }
                });
            }

            if (AppUtils.isAccountInstaller()) {
                backgroundLayout.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey));
                contentLayout.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey));
                contentLayout1.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey));
                segmentedGroup.setTintColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
            }

        } catch (Exception ex) {
            // Errors during setup are caught here so the rest of onCreate still runs.
            new StringBuilder("Failed to set screen. ").append(ex.toString());
        }
        // Once the views are wired, paging is reset and the live connection is opened. The
        // calendar bar starts collapsed, with the clear calendar icon.
        resetPaging();
        connect("live");
        hideCalendarControls();
        ((ImageView) findViewById(R.id.calendar)).setImageResource(R.drawable.calendar_clear);

        // Both the mode callback and the settings callback redraw the screen through refreshUi.
        // requestSettings is then asked for the device's current settings.
        deviceSettingsSync = new DeviceSettingsSync(currentGroup, this, new CameraController.CameraStatusListener() {
            @Override
            public void onModeChanged(boolean isIfttt) {
                refreshUi();
            }

            @Override
            public void onSettingsChanged() {
                refreshUi();
            }

        });
        deviceSettingsSync.requestSettings(false);

        // The status thread starts only after every view it touches exists. onConfigurationChanged
        // is called by hand so the video frame is laid out for the current orientation.
        startStatusThread();
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Scroll position passed when the events list is refilled in rebuildAdapters. resetPaging
     * zeroes it together with pageOffset.
     */
    int pendingScrollPosition;
    /**
     * Position passed when the clips list is refilled in rebuildAdapters.
     */
    int pageOffset;

    final void resetPaging() {
        pageOffset = pendingScrollPosition = 0;
    }

    /**
     * Only request code 0, the talk tab's microphone request, is handled. When permission is
     * granted, the list, hint and empty-clip views are hidden and the talk controls are shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    swipeContainer.setVisibility(View.GONE);
                    if (hintText != null) {
                        hintText.setVisibility(View.GONE);
                    }
                    emptyClipsText.setVisibility(View.GONE);
                    clipChartButton.setVisibility(View.GONE);
                    showTalkButton();
                } else {
                    // Permission denied - check if we can ask again
                    if (!shouldShowRequestPermissionRationale(this.permissions[0])) {
                        // shouldShowRequestPermissionRationale returns false when the user has
                        // chosen not to be asked again, so the explanation dialog is shown in that
                        // case.
                        Analytics.logPopupView("device_dtls_talk_perm_p");
                        showDialog(AppUtils.getStringOrEmpty(this, R.string.microphone_access), AppUtils.getStringOrEmpty(this, R.string.requires_access_microphone), 0);
                    }
                }
                return;
            }
        }
    }

    /**
     * running is cleared before interrupt, so the thread's loop, which catches the interrupt, sees
     * the flag and exits. The field is nulled so other code can tell that no thread is active.
     */
    private void stopStatusThread() {
        if (statusThread != null) {
            statusThread.running = false;
            statusThread.interrupt();
            statusThread = null;
        }
    }

    /**
     * Any running status thread is stopped first, so each call here leaves one thread started from
     * this method.
     */
    private void startStatusThread() {
        // start the status thread
        stopStatusThread();

        statusThread = new StatusThread();
        statusThread.start();
    }

    /**
     * Starts (startPlayer true) or stops the live player, and shows the video or the still image
     * according to stillsMode. All work is posted to the UI thread. An existing player that is not
     * Closed is reused: if it is already Started, the started state is shown again; otherwise the
     * method returns and waits for its callback.
     */
    private void startStream(final boolean startPlayer, final boolean stillsMode) {
        runOnUiThread(new Runnable() {
            /**
             * Shows the player (or the still for stills mode) once playback has begun.
             */
            private void notifyPlaybackStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new StringBuilder("Playback started. ").append(player.hashCode());

                        loadingBar.setVisibility(View.GONE);
                        if (!stillsMode) {
                            stillImage.setVisibility(View.GONE);
                            if (player != null) {
                                player.setVisibility(View.VISIBLE);
                            }
                        } else {
                            stillImage.setVisibility(View.VISIBLE);
                        }

                        // Chooses the "live stills" or "live video" status text from stillsMode,
                        // then logs a live view for the device serial.
                        setStatus(stillsMode ? AppUtils.getStringOrEmpty(
                                getApplicationContext(), R.string.live_stills) : AppUtils
                                .getStringOrEmpty(getApplicationContext(),
                                        R.string.live_video));
                        Analytics.logLiveView(getCurrentGroup().serial);
                    }
                });
            }

            @Override
            public void run() {
                try {
                    if (startPlayer) {
                        if (!(player == null || player.getState() == MediaPlayer.PlayerState.Closed)) {
                            if (player.getState() == MediaPlayer.PlayerState.Started) {
                                notifyPlaybackStarted();
                            }
                            return;
                        }
                        String address;
                        // LowLatencyViewing (true when unset) chooses an rtmps URL on port 443;
                        // otherwise the HLS playlist.m3u8 URL over https is used. Both carry the
                        // user token as a query parameter. The DeviceSettingsSync here is built
                        // with a null listener only to read preferences.
                        if (AppUtils.getBooleanPreferenceOr("LowLatencyViewing", new DeviceSettingsSync(getCurrentGroup(), ActivityCoverFlowStream.this, null).getPreferences(), true)) {
                            address = "rtmps://" + getCurrentGroup().streamUrl + ":443/pelvilor/" + getCurrentGroup().location + "?userToken=" + AccountManager.instance.userToken;
                        } else {
                            address = "https://" + getCurrentGroup().streamUrl + "/pelvilor/" + getCurrentGroup().location + "/playlist.m3u8?userToken=" + AccountManager.instance.userToken;
                        }

                        // Turns player notify codes into screen state. Acquiring a surface means
                        // playback started and closes the timing session with a "showframe" lap.
                        // Stop codes stop the stream and show the still. Error and end codes stop
                        // the stream and set lastMode to null, so the next applyDeviceState sees a
                        // mode change and starts the stream again.
                        final MediaPlayer.MediaPlayerCallback mp = new MediaPlayer.MediaPlayerCallback() {
                            @Override
                            public int Status(int player_cb) {
                                new StringBuilder("PlayerNotifyCode is :").append(MediaPlayer.PlayerNotifyCodes.forValue(player_cb));
                                // forValue can return null for an unknown code, which is checked
                                // before the switch.
                                if (MediaPlayer.PlayerNotifyCodes.forValue(player_cb) != null) {
                                    switch (MediaPlayer.PlayerNotifyCodes.forValue(player_cb)) {
                                        case VRP_SURFACE_ACQUIRE:
                                            notifyPlaybackStarted();

                                            if (viewSession != null) {
                                                viewSession.recordLap("showframe");
                                                viewSession.timingEnabled = true;
                                                viewSession.finish();
                                                viewSession = null;
                                            }
                                            return 0;
                                        case CP_STOPPED:
                                        case VDP_STOPPED:
                                        case VRP_STOPPED:
                                        case ADP_STOPPED:
                                        case ARP_STOPPED:
                                            new StringBuilder("Stopped. ").append(player.hashCode());
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopStream("player_stopped");
                                                    stillImage.setVisibility(View.VISIBLE);
                                                    if (player != null) {
                                                        player.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                            return 0;
                                        case CP_INIT_FAILED:
                                        case CP_CONNECT_FAILED:
                                        case CP_INTERRUPTED:
                                        case PLP_CLOSE_FAILED:
                                        case PLP_BUILD_FAILED:
                                        case PLP_PLAY_FAILED:
                                        case PLP_ERROR:
                                            new StringBuilder("onOpenError() ").append(player.hashCode());
                                            if (statusThread != null) {
                                                stopStream("player_error");
                                                statusThread.lastMode = null;
                                            }
                                            // open errors are handled as playback errors as well
                                        case CP_ERROR_DISCONNECTED:
                                        case CP_ERROR_NODATA_TIMEOUT:
                                        case PLP_EOS:
                                            new StringBuilder("onPlaybackError() ").append(player.hashCode());
                                            if (statusThread != null) {
                                                stopStream("disconnected_or_end_of_stream");
                                                statusThread.lastMode = null;
                                            }
                                            break;
                                        default:
                                            return 0;
                                    }
                                }
                                return 0;
                            }

                            @Override
                            public int OnReceiveData(ByteBuffer buffer,
                                                     int BytesReceived, long time) {
                                return 0;
                            }
                        };
                        // Connection, buffering, decoding and rendering settings for the player,
                        // all fixed values.
                        final MediaPlayerConfig cf = new MediaPlayerConfig();
                        cf.setConnectionUrl(address);
                        cf.setConnectionNetworkProtocol(-1);
                        cf.setConnectionDetectionTime(5000);
                        cf.setConnectionTimeout(10000);
                        cf.setConnectionBufferingTime(3000);
                        cf.setDecodingType(1);
                        cf.setRendererType(1);
                        cf.setSynchroEnable(1);
                        cf.setSynchroNeedDropVideoFrames(1);
                        cf.setEnableColorVideo(1);
                        cf.setEnableAspectRatio(2);
                        cf.setDataReceiveTimeout(30000);
                        cf.setNumberOfCPUCores(0);

                        // The player is built on the UI thread. Any previous player is closed
                        // first, so one player is attached at a time.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null) {
                                    player.Close();
                                }
                                player = new MediaPlayer(ActivityCoverFlowStream.this, mp, cf);
                            }
                        });
                        // A timing session is started only when none is running. Its report
                        // carries the device serial, and its clock offset is 0.
                        if (viewSession == null) {
                            viewSession = new PerformanceTimer(ActivityCoverFlowStream.this);
                            viewSession.setup("view_live");
                            viewSession.clockOffset = 0.0;

                            JSONObject report = new JSONObject();
                            try {
                                report.put("device", getCurrentGroup().serial);
                            } catch (JSONException e) {
                            }
                            viewSession.report = report;
                            viewSession.start();
                        }
                    } else {
                        // stop the player
                        stopStream("stopped_manually");
                    }
                    // In video modes the still stays visible, with the loading bar shown while a
                    // player is starting, until the surface callback swaps them. In stills mode
                    // the player is hidden and the status is set at once.
                    if (!stillsMode) {
                        stillImage.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(startPlayer ? View.VISIBLE : View.GONE);
                    } else {
                        loadingBar.setVisibility(View.GONE);
                        stillImage.setVisibility(View.VISIBLE);
                        if (player != null) {
                            player.setVisibility(View.GONE);
                        }
                        setStatus(stillsMode ? AppUtils.getStringOrEmpty(
                                getApplicationContext(), R.string.live_stills) : AppUtils
                                .getStringOrEmpty(getApplicationContext(),
                                        R.string.live_video));
                        Analytics.logLiveView(getCurrentGroup().serial);
                    }

                } catch (Exception ex) {
                    new StringBuilder("Failed to handle media stream: ").append(ex.toString());
                }
            }

        });
    }

    /**
     * Closes the player and ends the timing session. It returns early when a player exists and is
     * not Started, so it acts only when there is no player or when the player is playing. The
     * close is posted to the UI thread, so callers on other threads reach the player through the
     * UI thread.
     */
    private void stopStream(final String reason) {
        if (player != null && (player.getState() != MediaPlayer.PlayerState.Started)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new StringBuilder("Closing: ").append(reason);
                if (player != null) {
                    player.Close();
                }
            }
        });

        if (viewSession != null) {
            viewSession.recordLap("cancel");
            PerformanceTimer session = viewSession;
            // Keep at most a bounded number of entries in the report
            if (session.started && !session.finished && session.entries.size() <= 25) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("reason", reason);
                } catch (JSONException e) {
                }
                session.entries.add(entry);
            }
            viewSession.finish();
            viewSession = null;
        }
    }

    /**
     * On return to the screen the screen is kept on, the list is refilled from cached data for the
     * current mode, and both the status thread and the live connection start again.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (infoText != null) {
            infoText.setVisibility(View.GONE);
        }

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        if (viewMode == 0) {
            AppUtils.refreshAdapter(this, events, (ArrayList<Clip>) currentGroup.clips, eventAdapter, listView);
        } else if (viewMode == 1) {
            AppUtils.refreshAdapter(this, clips, currentGroup.entries, clipAdapter, listView);
        }

        startStatusThread();
        connect("live");
    }

    /**
     * The status thread is stopped and the stream closed so nothing polls or plays in the
     * background. Header editing is switched off.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopStatusThread();
        if (player != null) {
            player.onPause();
            stopStream("onPause()");
        }

        header.setCenterTextEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            player.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.onStop();
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the suppression set by loadEventsForSelectedDate while a date was selected.
        AppUtils.suppressNewEvents = false;
        super.onDestroy();
        if (player != null) {
            player.onDestroy();
        }
    }

    /**
     * Rows can be swiped only after the first refresh has cleared deleteEnabled, and only when the
     * device can record.
     */
    @Override
    public final boolean canSwipe() {
        return !deleteEnabled && currentGroup.canRecord;
    }

    /**
     * Handles a batch of dismissed rows. In events mode each event is deleted through
     * AppUtils.deleteEvent and removed from the cache. In clips mode each clip is sent an unshare
     * edit and removed from entries. An exception is caught and the rest of the batch is skipped.
     */
    @Override
    public final void onDismissBatch(int[] positions) {
        try {
            if (viewMode == 0) {
                for (int position : positions) {
                    AppUtils.deleteEvent(this, (((ArrayList<Clip>) currentGroup.clips).get(position)).alertId, currentGroup, false);
                    ((ArrayList<Clip>) currentGroup.clips).remove(position);
                }
                AppUtils.refreshAdapter(this, events, (ArrayList<Clip>) currentGroup.clips, eventAdapter, listView);
            } else if (viewMode == 1) {
                for (int position : positions) {
                    // EditClipTask copies the clip and forces shared and allowPelvilor to 0
                    // itself. The local writes that follow only update the cached entry.
                    new EditClipTask(currentGroup.entries.get(position)).execute();
                    currentGroup.entries.get(position).allowPelvilor = 0;
                    currentGroup.entries.get(position).shared = 0;
                    currentGroup.entries.remove(position);
                }
                AppUtils.refreshAdapter(this, clips, currentGroup.entries, clipAdapter, listView);
            }
        } catch (Exception ex) {
            new StringBuilder("failed to dismiss event: ").append(ex.toString());
        }
    }

    /**
     * Opens the clip creation screen for the clip at this position, passing its fields as extras;
     * this applies in clips mode only.
     */
    @Override
    public final void onDismiss(int position) {
        if (viewMode == 1) {
            String newLogger = currentGroup.motionThumbsKey;
            String newUid = currentGroup.deviceId;
            String newClipId = currentGroup.entries.get(position).id;
            long newStartt = currentGroup.entries.get(position).startTime;
            long newEndt = currentGroup.entries.get(position).endTime;
            int newAllowPelvilor = currentGroup.entries.get(position).allowPelvilor;
            int newShared = currentGroup.entries.get(position).shared;
            String rawTitle = currentGroup.entries.get(position).title;
            // A null title or the literal text "null" becomes an empty title; for example "null"
            // becomes "" and "Porch" stays "Porch".
            String newTitle = rawTitle == null ? "" : rawTitle.equals("null") ? "" : rawTitle;
            String newDescription = currentGroup.entries.get(position).description;
            String newCategoryId = currentGroup.entries.get(position).categoryId;
            int newFavourite = currentGroup.entries.get(position).favourite;
            // The still URL for the creation screen is built from the clip id.
            String newStillUrl = "https://clipcdn.example/clips/" + currentGroup.entries.get(position).id + "/splash.jpg";

            Intent intent = new Intent(ActivityCoverFlowStream.this, ActivityPublicClipCreation.class);
            intent.putExtra("uid", newUid);
            intent.putExtra("logger", newLogger);
            intent.putExtra("clipId", newClipId);
            intent.putExtra("startt", newStartt);
            intent.putExtra("endt", newEndt);
            intent.putExtra("stillUrl", newStillUrl);
            intent.putExtra("allowPelvilor", newAllowPelvilor);
            intent.putExtra("shared", newShared);
            intent.putExtra("title", newTitle);
            intent.putExtra("description", newDescription);
            intent.putExtra("categoryId", newCategoryId);
            intent.putExtra("favourite", newFavourite);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
        }

    }

    /**
     * Sorts the given clips in place and returns a copy of them.
     */
    private ArrayList<Clip2> sortClips(ArrayList<Clip2> clips) {
        // Orders the list newest first by startTime. For example, start times 100, 300 and 200
        // become 300, 200 and 100. A null list gives an empty result. Because the sort happens in
        // place, currentGroup.entries ends in the same order the clips list shows, which the item
        // click relies on.
        ArrayList<Clip2> sorted = new ArrayList<>();
        if (clips != null) {
            Collections.sort(clips, new Comparator<Clip2>() {
                @Override
                public int compare(Clip2 o1, Clip2 o2) {
                    return Long.compare(o2.startTime, o1.startTime);
                }
            });
            for (int i = 0; i < clips.size(); i++) {
                sorted.add(clips.get(i));
            }
        }
        return sorted;
    }

    /**
     * Sets the hint's visibility and colour. A missing hint view is skipped.
     */
    void setHintState(int visibility, int color) {
        try {
            if (hintText != null) {
                hintText.setVisibility(visibility);
                hintText.setTextColor(color);
            }
        } catch (Exception ex) {
            new StringBuilder("Failed to set hint: ").append(ex.toString());
        }
    }

    /**
     * The version is read from thumbUrl. A string that contains the letter 'a' is supported only
     * if it passes the 4.5.0 check, and a string without it only if it passes the 4.4.0 check. A
     * null thumbUrl counts as having no 'a'.
     */
    static boolean isVersionSupported(Device device) {
        String version = device.thumbUrl;
        boolean atLeast450 = AppUtils.isVersionAtLeast(version, "4.5.0");
        boolean atLeast440 = AppUtils.isVersionAtLeast(version, "4.4.0");
        boolean hasLetterA = device.thumbUrl != null ? device.thumbUrl.contains("a") : false;
        return atLeast450 && hasLetterA ? true : atLeast440 && !hasLetterA;
    }

    /**
     * The still is loaded by StillLoadRunnable on the UI thread, which lets the status thread call
     * this method.
     */
    private void loadStillImage() {
        final ImageView imageView = stillImage;
        runOnUiThread(new StillLoadRunnable(this, imageView));
    }

    /**
     * Asks before a swiped row is dismissed. In events mode, when the canShowEventPopUp preference
     * (true when unset) is on, a confirm dialog passes its answer to animateDismiss with code 2;
     * when it is off, the row is animated off at once.
     */
    @Override
    public final void onDismissSwipe(final SwipeDismissTouchListener parent, final int listIndex) {
        if (viewMode == 0) {
            if (AccountManager.instance.prefs.getBoolean("canShowEventPopUp", true)) {
                Analytics.logPopupView("device_dtls_delete_event_p");
                showDialogWithListener(AppUtils.getStringOrEmpty(this, R.string.event_delete_title), AppUtils.getStringOrEmpty(this, R.string.event_delete_message), 2, new MessageDialog.DismissCallback() {

                    @Override
                    public void onResult(int positiveAction) {
                        parent.animateDismiss(positiveAction, 2);
                    }

                });
            } else {
                View downView = parent.downView;
                int tempPosition = parent.dismissPosition;
                // The row is counted as pending before its animation starts. DismissEndListener
                // receives the row view and the position it was taken from.
                ++parent.pendingCount;
                // The row slides one full width to the side given by dismissRight while fading to
                // transparent.
                parent.downView.animate().translationX(parent.dismissRight ? (float) parent.viewWidth : -parent.viewWidth).alpha(0.0F).setDuration(parent.animationDuration).setListener(new DismissEndListener(parent, downView, tempPosition));
                parent.resetTouchState();
            }
        } else if (viewMode == 1) {
            // The dialog text depends on whether allowPelvilor is 1. Both dialogs pass 14 to
            // animateDismiss.
            if (currentGroup.entries.get(listIndex).allowPelvilor == 1) {
                showDialogWithListener(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.pelvilor_dismiss_listener_edit_unshare_text), "", 14, new MessageDialog.DismissCallback() {

                    @Override
                    public void onResult(int positiveAction) {
                        parent.animateDismiss(positiveAction, 14);
                    }

                });
            } else {
                showDialogWithListener(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.unshare), "", 19, new MessageDialog.DismissCallback() {

                    @Override
                    public void onResult(int positiveAction) {
                        parent.animateDismiss(positiveAction, 14);
                    }

                });
            }
        }
    }

    /**
     * quickRefresh false rebuilds the adapters before and after the fetch and shows the refresh
     * spinner. quickRefresh true keeps the adapters and only refills them from the new data, as
     * the pull gesture and endless scrolling use it.
     */
    final class RefreshTask extends AsyncTask<String, String, String> {

        private boolean quickRefresh = false;
        private boolean fetched = false;

        public RefreshTask(boolean quickRefresh) {
            this.quickRefresh = quickRefresh;
        }

        @Override
        protected void onPreExecute() {
            if (!quickRefresh) {
                rebuildAdapters();
            }

            ActivityCoverFlowStream.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeContainer != null && !quickRefresh)
                        swipeContainer.setRefreshing(true);
                }
            });

        }

        @Override
        protected String doInBackground(String... args) {
            // Fetches with 0L rather than a day's millis as loadEventsForSelectedDate passes. The result in fetched
            // is not read after this.
            fetched = AccountManager.instance.fetchAlerts(getCurrentGroup(), 0L);
            // After the alerts, the alert count is fetched on the same background thread.
            AccountManager.instance.fetchAlertCount(getCurrentGroup());
            return null;
        }

        /**
         * Replaces both lists and adapters with new, empty ones, then fills the one for the
         * current mode from cached device data on the UI thread. The events hint is shown when
         * there are no events, unless the device is OFFLINE. The clips mode shows the empty text
         * and the chart button when entries is null or empty.
         */
        final void rebuildAdapters() {
            ActivityCoverFlowStream.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    events = new ArrayList<Clip>();
                    clips = new ArrayList<Clip2>();
                    eventAdapter = new EventListAdapter(ActivityCoverFlowStream.this, events, getCurrentGroup());
                    clipAdapter = new ClipListAdapter(ActivityCoverFlowStream.this, clips);
                    if (viewMode == 0) {
                        if (hintText != null && getCurrentGroup().status != Device.Status.OFFLINE) {
                            hintText.setVisibility(View.VISIBLE);
                        }
                        if (emptyClipsText != null) {
                            emptyClipsText.setVisibility(View.GONE);
                        }
                        if (clipChartButton != null) {
                            clipChartButton.setVisibility(View.GONE);
                        }
                        if (listView != null) {
                            listView.setAdapter(eventAdapter);
                            // Endless scrolling applies only to events. Once the threshold of 59
                            // is reached, the listener runs refreshRunnable, a quick refresh.
                            scrollListener = new EndlessScrollListener(ActivityCoverFlowStream.this, refreshRunnable, 59);
                            listView.setOnScrollListener(scrollListener);
                        }
                        if ((ArrayList<Clip>) getCurrentGroup().clips != null) {
                            if (((ArrayList<Clip>) getCurrentGroup().clips).size() > 0) {
                                AppUtils.refreshAdapterOnUi(ActivityCoverFlowStream.this, events, (ArrayList<Clip>) getCurrentGroup().clips, eventAdapter, listView, pendingScrollPosition);
                                if (hintText != null) {
                                    hintText.setVisibility(View.GONE);
                                }
                            } else {
                                if (hintText != null && getCurrentGroup().status != Device.Status.OFFLINE) {
                                    hintText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (hintText != null && getCurrentGroup().status != Device.Status.OFFLINE) {
                                hintText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (viewMode == 1) {
                        if (listView != null) {
                            listView.setAdapter(clipAdapter);
                            // Clips are not paged, so the scroll listener is removed.
                            listView.setOnScrollListener(null);
                        }
                        if (getCurrentGroup().entries != null) {
                            if (getCurrentGroup().entries.size() == 0) {
                                emptyClipsText.setVisibility(View.VISIBLE);
                                clipChartButton.setVisibility(View.VISIBLE);
                                if (hintText != null) {
                                    hintText.setVisibility(View.GONE);
                                }
                            } else {
                                emptyClipsText.setVisibility(View.GONE);
                                clipChartButton.setVisibility(View.GONE);
                                AppUtils.refreshAdapterOnUi(ActivityCoverFlowStream.this, clips, sortClips(getCurrentGroup().entries), clipAdapter, listView, pageOffset);
                            }
                        } else {
                            emptyClipsText.setVisibility(View.VISIBLE);
                            clipChartButton.setVisibility(View.VISIBLE);
                            if (hintText != null) {
                                hintText.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            });
        }

        @Override
        protected void onPostExecute(String ok) {
            super.onPostExecute(ok);
            // A full refresh rebuilds everything. A quick refresh only refills the existing
            // adapter, so the list keeps its scroll position.
            if (!quickRefresh) {
                rebuildAdapters();
            } else if (viewMode == 0) {
                if (emptyClipsText != null) {
                    emptyClipsText.setVisibility(View.GONE);
                }
                if (clipChartButton != null) {
                    clipChartButton.setVisibility(View.GONE);
                }
                AppUtils.refreshAdapter(ActivityCoverFlowStream.this, events, (ArrayList<Clip>) getCurrentGroup().clips, eventAdapter, listView);
            } else if (viewMode == 1 && getCurrentGroup().entries != null) {
                if (getCurrentGroup().entries.size() == 0) {
                    emptyClipsText.setVisibility(View.VISIBLE);
                    clipChartButton.setVisibility(View.VISIBLE);
                } else {
                    emptyClipsText.setVisibility(View.GONE);
                    clipChartButton.setVisibility(View.GONE);
                    AppUtils.refreshAdapter(ActivityCoverFlowStream.this, clips, sortClips(getCurrentGroup().entries), clipAdapter, listView);
                }
            }

            ActivityCoverFlowStream.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeContainer != null)
                        swipeContainer.setRefreshing(false);
                    // Rows may be swiped once the first refresh has finished.
                    deleteEnabled = false;
                }
            });
        }

    }

    /**
     * Compares the app's versionName with the device version read from thumbUrl, part by part for
     * major, minor and patch; IP cameras always return false. App parts are parsed only as far as
     * the device string has parts, and unparsed parts stay 0. Example: app "2.3.1 (build)" becomes
     * 2.3.1 and device "2.2.9" gives 2.2.9; major is equal, minor 2 is below 3 and major is not
     * greater, so the result is true.
     */
    private static boolean isUpdateRequired() {
        Device device = BaseActivity.currentGroup;
        if (device.isIpCam()) {
            return false;
        }

        String app = AppConstants.versionName;
        String pot = device.thumbUrl;

        // If we don't know, we can't tell them they aren't running the latest, so bail out.
        if (pot == null || pot.equalsIgnoreCase("null")) {
            return false;
        }
        // Split off the date
        app = app.split("\\s+")[0];
        pot = pot.split("\\s+")[0];

        // Just in case there is text between the version number and date, remove it
        pot = pot.split("\\(")[0];

        String[] potVersions = pot.split("\\.");
        String[] appVersions = app.split("\\.");

        // Default values for all parts
        int majorPot = 0, minorPot = 0, patchPot = 0;
        int majorApp = 0, minorApp = 0, patchApp = 0;

        try {
            // Ensure we have valid input values
            if (potVersions != null && appVersions != null) {
                int potSize = potVersions.length;
                int appSize = appVersions.length;

                // Major
                if (potSize > 0) {
                    if (appSize > 0) {
                        majorApp = Integer.parseInt(appVersions[0]);
                    }
                    majorPot = Integer.parseInt(potVersions[0]);

                    // Minor
                    if (potSize > 1) {
                        if (appSize > 1) {
                            minorApp = Integer.parseInt(appVersions[1]);
                        }
                        minorPot = Integer.parseInt(potVersions[1]);

                        // Patch
                        if (potSize > 2) {
                            if (appSize > 2) {
                                patchApp = Integer.parseInt(appVersions[2]);
                            }
                            patchPot = Integer.parseInt(potVersions[2]);
                        }
                    }
                }
            }
        } catch (NumberFormatException n) {
            new StringBuilder("NumberFormatException when checking version: ").append(n.toString());
            // A version part that is not a number means the check cannot decide, so no update is
            // reported.
            return false;
        }

        // A lower part counts only when no higher part is ahead. Device 3.0.0 against app 2.3.1
        // has minor 0 below 3, but major 3 is above 2, so the result is false.
        if (majorPot < majorApp) {
            return true;
        } else if (minorPot < minorApp) {
            if (majorPot <= majorApp) {
                return true;
            }
        } else if (patchPot < patchApp) {
            if (minorPot <= minorApp && majorPot <= majorApp) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the push-to-talk controls in place of the list and builds a new recorder each time
     * this is called. Its volume level drives the talk progress bar, whose maximum is set to 100
     * in onCreate.
     */
    final void showTalkButton() {
        swipeContainer.setVisibility(View.GONE);
        talkBackLayout.setVisibility(View.VISIBLE);
        repeatSwitch.setVisibility(View.VISIBLE);
        View view = micButton;
        final TalkbackRecorder recorder = new TalkbackRecorder(new TalkbackRecorder.VolumeLevelCallback() {
            @Override
            public final void onLevelChanged(double volumeLevel) {
                if (talkProgressBar != null) {
                    talkProgressBar.setProgress((int) volumeLevel);
                }
            }
        });
        // the saved recording is uploaded for the camera (TalkRecordCallback, UploadThread)
        recorder.callback = new TalkRecordCallback(this);
        // Press to talk: a touch-down starts recording on a new thread unless talkInProgress is
        // set, and an up or cancel stops recording. Returning true keeps the up and cancel events
        // coming to this listener.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        Analytics.logButtonClick("device_dtls_talk_button_b");
                        if (!talkInProgress) {
                            talkActive = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    recorder.start();
                                }
                            }).start();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        talkActive = false;
                        recorder.stopRecording();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * When the network drops, the status reads "contacting camera" and the stream is stopped
     * before the base class handles the event.
     */
    @Override
    public final void onOffline() {
        setStatus(AppUtils.getStringOrEmpty(this, R.string.contacting_camera___));
        stopStream("network_down");
        super.onOffline();
    }

    /**
     * When the network returns, cached clips are dropped and the status thread is restarted, so
     * its first run fetches again.
     */
    @Override
    public final void onOnline() {
        currentGroup.clearClips();
        startStatusThread();
        super.onOnline();
    }

    /**
     * Redraws the screen from the current device on the UI thread: status and stream through
     * applyDeviceState, battery, list contents for the current mode, the still image and the
     * repeat switch.
     */
    void refreshUi() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Device device = getCurrentGroup();
                    if (statusThread != null) {
                        statusThread.applyDeviceState(device);
                    }

                    AppUtils.updateBatteryViews(ActivityCoverFlowStream.this, plugIcon,
                            batteryIcon, false, batteryPercentage, device.battery,
                            device.onMains, device.stalePower);

                    if (viewMode == 0) {
                        emptyClipsText.setVisibility(View.GONE);
                        clipChartButton.setVisibility(View.GONE);
                        if (selectedDate == null) {
                            AppUtils.refreshAdapter(ActivityCoverFlowStream.this, events, (ArrayList<Clip>) getCurrentGroup().clips, eventAdapter, listView);
                        }
                    } else if (viewMode == 1 && getCurrentGroup().entries != null) {
                        if (getCurrentGroup().entries.size() == 0) {
                            emptyClipsText.setVisibility(View.VISIBLE);
                            clipChartButton.setVisibility(View.VISIBLE);
                        } else {
                            emptyClipsText.setVisibility(View.GONE);
                            clipChartButton.setVisibility(View.GONE);
                            AppUtils.refreshAdapter(ActivityCoverFlowStream.this, clips, sortClips(getCurrentGroup().entries), clipAdapter, listView);
                        }
                    }
                    loadStillImage();

                    if (repeatSwitch != null && deviceSettingsSync != null) {
                        // The listener is removed before setChecked and attached again afterwards,
                        // so showing the stored value does not write it back and send it to the
                        // device.
                        repeatSwitch.setOnCheckedChangeListener(null);
                        repeatSwitch.setChecked(deviceSettingsSync.getPreferences().getBoolean("PlaySoundOnAlert", false));
                        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (deviceSettingsSync != null) {
                                    deviceSettingsSync.getEditor().putBoolean("PlaySoundOnAlert", isChecked);
                                    deviceSettingsSync.getEditor().commit();
                                    deviceSettingsSync.sendSettings(new String[]{"PlaySoundOnAlert"});
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    new StringBuilder("Failed to update UI: ").append(ex.toString());
                }

            }
        });
    }

    /**
     * The status text may be set from any thread; the change is posted to the UI thread.
     */
    void setStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    statusText.setText(status);
                } catch (Exception ex) {
                    new StringBuilder("Unable to update status: ").append(ex.toString());
                }
            }
        });
    }

    /**
     * Polling loop that keeps the status text and the stream in step with the device. On its first
     * run it starts a full RefreshTask; after that it calls applyDeviceState about once a second
     * while a valid token exists.
     */
    class StatusThread extends Thread {
        private final String tag = StatusThread.class.getSimpleName();
        public boolean running = true;
        public boolean hasPendingRefresh = false;
        private boolean firstRun = true;
        String lastMode = "default";
        /**
         * The last still reference that was loaded. An empty start means the first non-empty still
         * seen in a stills mode triggers a load.
         */
        private String lastStill = "";
        /**
         * 1000 ms times 30 gives 30 seconds between settings refreshes.
         */
        private final long refreshIntervalMs = 1000 * 30;
        private long lastRefreshMs = 0;

        @Override
        public void run() {
            Device device;
            device = getCurrentGroup();
            // live is cleared when the thread starts, so no stream starts until the device reports
            // live again.
            device.live = false;
            while (running) {
                try {
                    // Only query and update status if we're logged in
                    if (AccountManager.instance.hasValidToken()) {
                        // Query the cloud for up to date app settings every 30 seconds.
                        if ((System.currentTimeMillis() - lastRefreshMs) > refreshIntervalMs && AccountManager.instance.hasValidToken()) {
                            // The settings refresh runs only while the device is not connected.
                            // lastRefreshMs starts at 0, so the first pass qualifies.
                            if (!getCurrentGroup().connected) {
                                new DeviceSettingsSync(getCurrentGroup(), ActivityCoverFlowStream.this).refresh();
                            }
                            lastRefreshMs = System.currentTimeMillis();
                        }

                        if (firstRun) {
                            // The update check runs only in debug builds and only on the first
                            // pass.
                            if (AppConstants.isDebug && isUpdateRequired()) {
                                Analytics.logPopupView("device_dtls_upgrade_camera_p");
                                showDialog(AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.update_required), AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.update_app_best_functionality), 8);
                            }
                            new StringBuilder("LiveStreamDebug: Getting events: ").append(System.currentTimeMillis());
                            new RefreshTask(false).execute();
                            firstRun = false;
                            setStatus(AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.contacting_camera___));
                            // After the first refresh starts, the thread waits 1.5 s before it
                            // applies the device state.
                            Thread.sleep(1500L);
                        }

                        applyDeviceState(device);

                        Thread.sleep(1000L);
                    }
                } catch (Exception ex) {
                }
            }
            interrupt();
        }

        /**
         * Displays the appropriate status for the device and starts or stops the stream when its mode changes.
         *
         * @param device - the current status
         */
        public final synchronized void applyDeviceState(Device device) {
            boolean streamingMode = true;
            if (!AccountManager.instance.hasValidToken()) {
                return;
            }

            // For any status other than LIVE, the loading bar is hidden and a status text is
            // chosen: streaming disabled, paused, standby, cellular off, or offline for every
            // other known or unknown status. lastMode becomes null so the stream starts again when
            // the device is live.
            if (device.status != Device.Status.LIVE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        loadingBar.setVisibility(View.GONE);
                    }
                });
                if (Device.Status.UNKNOWN != device.status) {
                    if (Device.Status.STREAMINGDISABLED == device.status) {
                        setStatus(getResources().getString(R.string.feed_cannot_start_connection));
                        if (!unavailableAlertShown) {
                            Analytics.logPopupView("device_dtls_live_unavailable_p");
                            showDialog("Live feed unavailable", AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.feed_cannot_start_connection), 4);
                            unavailableAlertShown = true;
                        }
                    } else if (Device.Status.RECORDINGDISABLED == device.status) {
                        setStatus(AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.paused));
                    } else if (Device.Status.STANDBY == device.status) {
                        setStatus(AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.standby));
                    } else if (Device.Status.CELLULAROFF == device.status) {
                        setStatus("Cellular data off");
                    } else {
                        setStatus(AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.offline));
                    }
                } else {
                    setStatus(AppUtils.getStringOrEmpty(ActivityCoverFlowStream.this, R.string.offline));
                }
                lastMode = null;
            } else {
                // IP cameras are forced to "video_only". An empty stillMode on other devices means
                // no streaming decision is made, and the code falls to the stop branch.
                if (device.isIpCam()) {
                    // IP cameras always stream video only
                    device.stillMode = "video_only";
                } else if (device.stillMode.isEmpty()) {
                    streamingMode = false;
                }
                // Acts only when the mode differs from lastMode. Example: lastMode starts as
                // "default"; a live device in "normal" sets the status to connecting, calls
                // startStream(true, false) and stores "normal", and on the next poll the modes
                // match. While the device is not live, lastMode is not stored, so the start is
                // tried again on every poll.
                if (streamingMode && !device.stillMode.equalsIgnoreCase(lastMode)) {
                    if (device.live) {
                        new StringBuilder("Updating status to 'connecting' due to a change in the device mode. Mode: ").append(device.stillMode);
                        setStatus(AppUtils.getStringOrEmpty(getApplicationContext(), R.string.connecting___));

                        if ("audio_stills".equalsIgnoreCase(device.stillMode)) {
                            startStream(true, true);
                        } else if ("normal".equalsIgnoreCase(device.stillMode)) {
                            startStream(true, false);
                        } else if ("video_only".equalsIgnoreCase(device.stillMode)) {
                            startStream(true, false);
                        }
                        lastMode = device.stillMode;
                    }
                    // The "stills" mode needs no live flag: the player is stopped, the still is
                    // shown and the mode is stored.
                    if ("stills".equalsIgnoreCase(device.stillMode)) {
                        startStream(false, true);
                        lastMode = device.stillMode;
                        setStatus(AppUtils.getStringOrEmpty(
                                getApplicationContext(), R.string.live_stills));
                    }
                } else {
                    // With the mode unchanged, a device that is no longer live stops the stream,
                    // unless it is in stills mode, and clears lastMode so a later return to live
                    // starts the stream again.
                    if (!device.live && (!"stills".equalsIgnoreCase(device.stillMode))) {
                        stopStream("lost_connection");
                        lastMode = null;
                    }
                    new StringBuilder("Stills Mode: ").append(device.stillMode);
                }
            }

            // In either stills mode the image is reloaded only when the device reports a different
            // lastStill from the one already loaded.
            if (("audio_stills".equalsIgnoreCase(device.stillMode)
                    || "stills".equalsIgnoreCase(device.stillMode))
                    && !lastStill.equalsIgnoreCase(device.lastStill)) {
                lastStill = device.lastStill;
                loadStillImage();
            }
        }
    }

    public void openClipChart(View view) {
        Intent intent = new Intent(this, ActivityClipChart.class);
        startActivity(intent);
    }

    /**
     * Moves the video frame between layouts by orientation. In landscape, media_frame_holder goes
     * into the window content and fills it, the status bar is 40% of the screen width and centred,
     * and the cog, battery and calendar are hidden. In portrait the frame returns to the media
     * layout at a 4:3 height and those controls are shown again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View videoFrame = findViewById(R.id.media_frame_holder);

            // Remove video frame from current parent because we're going to move it to a temp one
            ViewGroup vp = (ViewGroup) videoFrame.getParent();
            if (vp != null) {
                vp.removeView(videoFrame);
            }

            // Add video to the window content
            FrameLayout contentLayout = (FrameLayout) this.findViewById(android.R.id.content);
            contentLayout.addView(videoFrame);

            RelativeLayout mediaFrame = (RelativeLayout) findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams mediaLayoutParams = (RelativeLayout.LayoutParams) mediaFrame.getLayoutParams();

            mediaLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            mediaLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mediaFrame.setLayoutParams(mediaLayoutParams);

            // Centre the still
            if (stillImage != null) {
                stillImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            RelativeLayout statusHolder = (RelativeLayout) findViewById(R.id.statusBarHolder);
            RelativeLayout.LayoutParams statusLayoutParams = (RelativeLayout.LayoutParams) statusHolder.getLayoutParams();
            // For example, a 1920 px wide screen gives a status bar 768 px wide.
            statusLayoutParams.width = (int) (screenWidth * 0.40f);
            statusLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            statusHolder.setLayoutParams(statusLayoutParams);
            statusHolder.setBackgroundResource(R.layout.shape_live_stream_status_bar_two);

            Device.applyVisibility(BaseActivity.currentGroup, settingsCog, View.GONE);
            plugIcon.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.GONE);
            batteryPercentage.setVisibility(View.GONE);
            hideCalendarButton();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mode
            View videoFrame = findViewById(R.id.media_frame_holder);

            // Remove video frame from its current parent
            ViewGroup vp = (ViewGroup) videoFrame.getParent();
            if (vp != null) {
                vp.removeView(videoFrame);
            }

            // Put the video frame back into the media frame
            RelativeLayout mediaFrame = (RelativeLayout) this.findViewById(R.id.relativeLayout);
            mediaFrame.addView(videoFrame);

            RelativeLayout.LayoutParams mediaLayoutParams = (RelativeLayout.LayoutParams) mediaFrame.getLayoutParams();
            mediaLayoutParams.width = screenWidth;
            // Width divided by 4/3 gives a 4:3 frame; for example 1080 px wide gives 810 px high.
            mediaLayoutParams.height = (int) (screenWidth / (4.0f / 3.0f));

            mediaFrame.setLayoutParams(mediaLayoutParams);

            // Back to centre crop
            if (stillImage != null) {
                stillImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            RelativeLayout statusHolder = (RelativeLayout) findViewById(R.id.statusBarHolder);
            RelativeLayout.LayoutParams statusLayoutParams = (RelativeLayout.LayoutParams) statusHolder.getLayoutParams();
            statusLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            statusHolder.setLayoutParams(statusLayoutParams);
            statusHolder.setBackgroundResource(R.layout.shape_live_stream_status_bar);

            Device.applyVisibility(BaseActivity.currentGroup, settingsCog, View.VISIBLE);
            plugIcon.setVisibility(View.VISIBLE);
            batteryIcon.setVisibility(View.VISIBLE);
            batteryPercentage.setVisibility(View.VISIBLE);
            // The calendar button comes back only in events mode, since the other tabs hide it.
            if (viewMode == 0) {
                showCalendarButton();
            }

        }
    }

    @Override
    public final void onLoaded() {
        refreshUi();
    }

    /**
     * Leaving the screen drops the device's cached entries and clips and resets paging, so the
     * next visit fetches fresh data.
     */
    @Override
    public void onBackPressed() {
        currentGroup.entries = null;
        currentGroup.clearClips();
        resetPaging();
        super.onBackPressed();
        Analytics.logButtonClick("device_dtls_back_b");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Only results with the Facebook login request code go to the callback manager.
        if (requestCode == com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, i);
        }

    }

    @Override
    public final void onAfterInit() {
    }

    /**
     * Holds a snapshot of the clip taken at construction, with shared and allowPelvilor forced to
     * 0. duration is end minus start cast to int; for example, 1000 and 61000 give 60000.
     */
    private final class EditClipTask extends AsyncTask<String, String, String> {
        private int duration;
        private String clipId;
        private long startTime;
        private long endTime;
        private String title;
        private String description;
        private String categoryId;
        private int shared;
        private int allowPelvilor;
        private int favourite;

        public EditClipTask(Clip2 clip) {
            this.clipId = clip.id;
            this.title = clip.title;
            this.description = clip.description;
            this.categoryId = clip.categoryId;
            this.shared = 0;
            this.allowPelvilor = 0;
            this.favourite = clip.favourite;
            this.startTime = clip.startTime;
            this.endTime = clip.endTime;
            this.duration = (int) (this.endTime - this.startTime);
        }

        @Override
        protected final String doInBackground(String... args) {
            return sendEditRequest();
        }

        @Override
        protected final void onPostExecute(String ok) {
            super.onPostExecute(ok);
        }

        /**
         * Sends the edit as a GET request. Title and description are URL-encoded as UTF-8, with
         * null sent as empty; the other values are appended as they are. The auth token goes both
         * in the query and in an x-token header. The response is not read, and an encoding failure
         * returns before any request is sent.
         */
        private String sendEditRequest() {
            String newLogger = ActivityCoverFlowStream.this.getCurrentGroup().motionThumbsKey;
            String newUid = getCurrentGroup().deviceId;
            String newUserToken = AccountManager.instance.authToken;

            String newTitleEncoded;
            String newDescriptionEncoded;
            try {
                newTitleEncoded = URLEncoder.encode(title == null ? "" : title, "UTF-8");
                newDescriptionEncoded = URLEncoder.encode(description == null ? "" : description, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();

                return null;
            }

            String url = newLogger + "/editclip?uid=" + newUid + "&id=" + clipId + "&title=" + newTitleEncoded + "&description=" + newDescriptionEncoded + "&categoryid=" + categoryId + "&shared=" + shared + "&allowmanything=" + allowPelvilor + "&user_favourite=" + favourite + "&startt=" + startTime + "&endt=" + endTime + "&duration=" + duration + "&token=" + newUserToken;
            HashMap<String, String> additionalHeaders = new HashMap<String, String>();
            additionalHeaders.put("x-token", AccountManager.instance.authToken);
            PelvilorHttpClient.getBodyWithHeaders(url, "GET", additionalHeaders);
            return null;
        }

    }

    /**
     * Run by the EndlessScrollListener when more events are needed: a quick refresh keeps the
     * current adapter and its scroll position.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            new RefreshTask(true).execute();
        }

    };

    /**
     * Moves the selection to the nearest day in names that comes after selectedDate; selectedDate
     * must be set. Each name's day is read from characters 0-4, 5-7 and 8-10 as year, month and
     * day. Example with days 10 selected and names on 12, 15 and 11: 12 is taken first, 15 is not
     * before 12, then 11 is after 10 and before 12, so 11 wins.
     */
    public void nextDateSelected(View v) {

        CalendarDay startSelectedDate = selectedDate;
        CalendarDay minDay = startSelectedDate;
        if (BaseActivity.currentGroup.names != null) {

            for (String startTime : BaseActivity.currentGroup.names) {

                String year = startTime.substring(0, 4);
                String month = startTime.substring(5, 7);
                String day = startTime.substring(8, 10);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                calendar.set(Calendar.DATE, Integer.parseInt(day));
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                CalendarDay calendarDayTime = CalendarDay.from(calendar);

                if ((startSelectedDate.equals(selectedDate)) && (calendarDayTime.isAfter(selectedDate))) {//Initial setting
                    minDay = calendarDayTime;
                } else if ((calendarDayTime.isAfter(selectedDate)) && (calendarDayTime.isBefore(startSelectedDate))) {
                    minDay = calendarDayTime;
                }
                startSelectedDate = minDay;
            }
        }
        // The calendar view is updated only when a different day was found. The old day is
        // deselected and the new one selected, then selectedDate is replaced before loadEventsForSelectedDate
        // reloads events for it.
        if (!startSelectedDate.equals(selectedDate)) {
            calendarView.setDateSelected(selectedDate, false);
            calendarView.setDateSelected(minDay, true);
            // A month that differs from the old selection moves the calendar to the next page.
            if (startSelectedDate.getMonth() != selectedDate.getMonth()) {
                calendarView.goToNext();
            }
            selectedDate = minDay;
            loadEventsForSelectedDate();
        }
    }

    /**
     * The mirror of nextDateSelected: it picks the nearest day in names before selectedDate. With
     * 10 selected and names on 8, 3 and 9, 8 is taken first, 3 is not after 8, then 9 is before 10
     * and after 8, so 9 wins.
     */
    public void prevDateSelected(View v) {

        CalendarDay startSelectedDate = selectedDate;
        CalendarDay minDay = startSelectedDate;
        if (BaseActivity.currentGroup.names != null) {

            for (String startTime : BaseActivity.currentGroup.names) {

                String year = startTime.substring(0, 4);
                String month = startTime.substring(5, 7);
                String day = startTime.substring(8, 10);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                calendar.set(Calendar.DATE, Integer.parseInt(day));
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                CalendarDay calendarDayTime = CalendarDay.from(calendar);

                if ((startSelectedDate.equals(selectedDate)) && (calendarDayTime.isBefore(selectedDate))) {//Initial setting
                    minDay = calendarDayTime;

                } else if ((calendarDayTime.isBefore(selectedDate)) && (calendarDayTime.isAfter(startSelectedDate))) {
                    minDay = calendarDayTime;

                }
                startSelectedDate = minDay;

            }
        }

        if (!startSelectedDate.equals(selectedDate)) {
            calendarView.setDateSelected(selectedDate, false);
            calendarView.setDateSelected(minDay, true);
            // A month that differs from the old selection moves the calendar back one page.
            if (startSelectedDate.getMonth() != selectedDate.getMonth()) {
                calendarView.goToPrevious();
            }
            selectedDate = minDay;
            loadEventsForSelectedDate();
        }

    }

    /**
     * Ends date filtering: the selection and controls are cleared, the cached entries and clips
     * are dropped, paging is reset and a full refresh fetches the unfiltered events.
     */
    public void cancelCalendarSelected(View v) {
        clearCalendarSelection();
        currentGroup.entries = null;
        currentGroup.clearClips();
        resetPaging();

        new RefreshTask(false).execute();
    }

    /**
     * Loads events for selectedDate. The label text is formatted off the UI
     * thread and posted back. The fetch goes through eventsTimer, so rapid date changes collapse:
     * the pending timer is cancelled and only the last date is fetched.
     */
    public final void loadEventsForSelectedDate() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The date is read when the background thread runs. A later pick replaces
                // selectedDate and starts a new thread and a new timer.
                final Date finalDate = selectedDate.getDate();
                final SimpleDateFormat shortDate = new SimpleDateFormat("dd MMM yyyy");
                final String formattedSelectedDate = shortDate.format(finalDate);

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        calendarDateText.setText(formattedSelectedDate);
                        listView.setSelection(0);
                    }
                });

                if (eventsTimer != null) {
                    eventsTimer.cancel();
                }

                if (resetTimer != null) {
                    resetTimer.cancel();
                }

                eventsTimer = new Timer();
                eventsTimer.schedule(new TimerTask() {

                    @Override
                    public final void run() {
                        // Raised to 1000 as soon as a fetch begins, so a day picked during the
                        // next two seconds is delayed by one second.
                        eventsDelayMs = 1000;
                        ((ArrayList<Clip>) getCurrentGroup().clips).clear();
                        Calendar mydate = GregorianCalendar.getInstance(TimeZone.getDefault());
                        int offset = TimeZone.getDefault().getOffset(mydate.getTimeInMillis());
                        // Shift in seconds: the local zone offset in seconds plus speed times
                        // -3600. Example: a local offset of +3,600,000 ms and a speed of 2 give
                        // 3600 - 7200 = -3600, moving the requested day start back one hour.
                        int instanceOffset = (int) (offset / 1000.0 + getCurrentGroup().speed * -3600.0);
                        mydate.setTime(finalDate);
                        mydate.add(Calendar.SECOND, instanceOffset);
                        Date finalDateCornerLeft = mydate.getTime();
                        AccountManager.instance.fetchAlerts(getCurrentGroup(), finalDateCornerLeft.getTime());
                        AppUtils.refreshAdapter(ActivityCoverFlowStream.this, events, (ArrayList<Clip>) getCurrentGroup().clips, eventAdapter, listView);

                        // The endless scroll count is set back to the threshold of 59 after a
                        // day's events replace the list.
                        scrollListener.lastLoadedCount = 59;

                        if (resetTimer != null) {
                            resetTimer.cancel();
                        }

                        resetTimer = new Timer();
                        resetTimer.schedule(new TimerTask() {

                            @Override
                            public final void run() {
                                eventsDelayMs = 0;
                            }

                        }, 2000L);
                    }

                }, eventsDelayMs);

            }

        }).start();
        ((ImageView) findViewById(R.id.calendar)).setImageResource(R.drawable.calendar);
        // The calendar icon and controls update at once on the caller's thread, and
        // suppressNewEvents stays true until clearCalendarSelection or onDestroy clears it.
        showCalendarControls();
        AppUtils.suppressNewEvents = true;
    }

    /**
     * Shows the calendar over the content area. The popup view is inflated once and reused, but a
     * new PopupWindow is built each time, sized to contentLayout and moved up by its height so it
     * covers it. On first inflation, today is coloured orange and picking a day loads that day's
     * events.
     */
    public final void showCalendarPopup() {
        boolean createdNow = false;

        if (calendarPopupView == null) {
            calendarPopupView = LayoutInflater.from(this).inflate(R.layout.custom_calendar_popup, null);
            createdNow = true;
        }

        calendarPopup = new PopupWindow(calendarPopupView, contentLayout.getWidth(), contentLayout.getHeight(), false);

        int yOffset = -contentLayout.getHeight();
        calendarPopup.showAsDropDown(contentLayout, 0, yOffset);

        if (createdNow) {
            final Date startDate = new Date(System.currentTimeMillis());
            calendarView = (MaterialCalendarView) calendarPopupView.findViewById(R.id.simpleCalendarView);
            calendarView.addDecorator(new HighlightDateDecorator(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_orange), CalendarDay.from(startDate)));
            calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public final void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                    selectedDate = date;
                    loadEventsForSelectedDate();
                }

            });

            if (selectedDate != null) {
                calendarView.setDateSelected(selectedDate, true);
            }
        }
        // When the device's loaded flag is set, the flag is cleared and the calendar is limited to
        // the months that have events, with days without events disabled. The limits are therefore
        // recalculated only after new data has set the flag.
        if (BaseActivity.currentGroup.loaded) {
            BaseActivity.currentGroup.loaded = false;
            // Limit the calendar to the months that have events
            MaterialCalendarView.State pager = calendarView.state();
            MaterialCalendarView.StateBuilder dayDecorator = pager.edit();
            dayDecorator.setMinimumDate(firstEventDate());
            dayDecorator.setMaximumDate(lastEventDate());
            dayDecorator.commit();
            calendarView.addDecorator(new DisabledDateDecorator());
        }
    }

    public final void hideCalendarPopup() {
        if (calendarPopup != null && calendarPopup.isShowing()) {
            calendarPopup.dismiss();
        }
    }

    /**
     * The controls appear only while a day is selected, and the bar takes its height from the
     * dimension resource; hideCalendarControls sets that height to 0.
     */
    private void showCalendarControls() {
        if (selectedDate != null) {
            nextDateButton.setVisibility(View.VISIBLE);
            prevDateButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            calendarDateText.setVisibility(View.VISIBLE);

            calendarBarLayout.getLayoutParams().height = (int) getResources().getDimension(R.dimen.activity_coverflow_livestream_linearLayout_layout_height);
        }
    }

    private void hideCalendarControls() {
        nextDateButton.setVisibility(View.INVISIBLE);
        prevDateButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        calendarDateText.setVisibility(View.INVISIBLE);
        calendarBarLayout.getLayoutParams().height = 0;
    }

    /**
     * Resets the icon, closes the popup, collapses the controls, deselects the day in the calendar
     * and clears the event suppression set while a day was chosen.
     */
    public final void clearCalendarSelection() {
        ((ImageView) findViewById(R.id.calendar)).setImageResource(R.drawable.calendar_clear);
        hideCalendarPopup();
        hideCalendarControls();
        if (calendarView != null) {
            calendarView.setDateSelected(selectedDate, false);
        }
        selectedDate = null;

        AppUtils.suppressNewEvents = false;
    }

    /**
     * Showing the button also shows the date controls if a day is selected.
     */
    public final void showCalendarButton() {
        showCalendarControls();
        final ImageView calendarButtonView = (ImageView) findViewById(R.id.calendar);
        calendarButtonView.setVisibility(View.VISIBLE);
        calendarButtonView.setEnabled(true);
    }

    /**
     * The popup and date controls are hidden along with the button, which is also disabled so it
     * cannot be tapped while invisible.
     */
    public final void hideCalendarButton() {
        hideCalendarPopup();
        hideCalendarControls();
        final ImageView calendarButtonView = (ImageView) findViewById(R.id.calendar);
        calendarButtonView.setVisibility(View.INVISIBLE);
        calendarButtonView.setEnabled(false);
    }

    /**
     * Each name must be at least 10 characters. Its first 10 are compared with the checked day
     * formatted as yyyy-MM-dd, built from its year, day and month.
     */
    public static boolean hasEventsOn(CalendarDay checkDate) {
        boolean is = false;
        // Scans the names in order and stops at the first match. A null names list means no day
        // has events.
        if (BaseActivity.currentGroup.names != null) {
            for (final String str : BaseActivity.currentGroup.names) {
                String newStr = str.substring(0, 10);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, checkDate.getYear());
                calendar.set(Calendar.DATE, checkDate.getDay());
                calendar.set(Calendar.MONTH, checkDate.getMonth());
                String selectedDateStr = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                if (newStr.equals(selectedDateStr)) {
                    is = true;
                    break;
                }
            }
        }
        return is;
    }

    /**
     * Colours the text of one day, the day passed in; here that is today.
     */
    public final class HighlightDateDecorator implements DayViewDecorator {
        private final int color;
        private final CalendarDay highlightDay;

        public HighlightDateDecorator(int color, CalendarDay highlightDay) {
            this.color = color;
            this.highlightDay = highlightDay;
        }

        @Override
        public final boolean shouldDecorate(CalendarDay x) {
            return highlightDay.equals(x);
        }

        @Override
        public final void decorate(DayViewFacade facade) {
            final ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            facade.addSpan(colorSpan);
        }

    }

    /**
     * Disables every day without events. It runs hasEventsOn, a scan of all names, for each day
     * the calendar decorates.
     */
    public final class DisabledDateDecorator implements DayViewDecorator {
        @Override
        public final boolean shouldDecorate(CalendarDay x) {
            return !hasEventsOn(x);
        }

        @Override
        public final void decorate(DayViewFacade facade) {
            facade.setDaysDisabled(true);
        }

    }

    /**
     * Returns the first day of the earliest month found in names, used as the calendar's minimum.
     * For names in months 7, 3 and 5 of one year it returns the first day of month 3. With no
     * names, it returns the first day of the current month.
     */
    private static CalendarDay firstEventDate() {
        CalendarDay startSelectedDate = null;
        CalendarDay minDay = startSelectedDate;
        if (BaseActivity.currentGroup.names != null) {

            for (String startTime : BaseActivity.currentGroup.names) {

                String year = startTime.substring(0, 4);
                String month = startTime.substring(5, 7);
                String day = startTime.substring(8, 10);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                // The day is forced to 1, so only year and month decide which name is earliest.
                calendar.set(Calendar.DATE, 1);
                CalendarDay calendarDayTime = CalendarDay.from(calendar);

                if (startSelectedDate == null) {//Initial setting
                    startSelectedDate = calendarDayTime;
                } else if (calendarDayTime.isBefore(startSelectedDate)) {
                    startSelectedDate = calendarDayTime;
                }

                minDay = startSelectedDate;

            }
        }

        if (minDay == null) {
            Calendar firstDayOfCurrentCalendarMonth = CalendarDay.today().getCalendar();
            firstDayOfCurrentCalendarMonth.set(Calendar.DATE, 1);
            minDay = CalendarDay.from(firstDayOfCurrentCalendarMonth);

        }
        return minDay;
    }

    /**
     * Returns the last day of the latest month found in names, used as the calendar's maximum.
     * With no names, it returns the last day of the current month.
     */
    private static CalendarDay lastEventDate() {
        CalendarDay startTimeCalendarObj = null;
        CalendarDay minDay = startTimeCalendarObj;
        if (BaseActivity.currentGroup.names != null) {

            for (String startTime : BaseActivity.currentGroup.names) {

                String year = startTime.substring(0, 4);
                String month = startTime.substring(5, 7);
                String day = startTime.substring(8, 10);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                // The day is set from getActualMaximum once year and month are set, so a 30-day
                // month ends on day 30 and a 31-day month on day 31.
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                CalendarDay calendarDayTime = CalendarDay.from(calendar);

                if (startTimeCalendarObj == null) {//Initial setting
                    startTimeCalendarObj = calendarDayTime;
                } else if (calendarDayTime.isAfter(startTimeCalendarObj)) {
                    startTimeCalendarObj = calendarDayTime;
                }

                minDay = startTimeCalendarObj;
            }
        }

        if (minDay == null) {
            Calendar lastDayOfCurrentCalendarMonth = CalendarDay.today().getCalendar();
            lastDayOfCurrentCalendarMonth.set(Calendar.DATE, lastDayOfCurrentCalendarMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
            minDay = CalendarDay.from(lastDayOfCurrentCalendarMonth);

        }
        return minDay;
    }

}
