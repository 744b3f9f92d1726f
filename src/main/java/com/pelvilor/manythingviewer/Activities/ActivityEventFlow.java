/*
 * Shows one motion event from a camera group in a detail screen, with the portrait panel or
 * landscape bar for the event, a swipeable media cell that plays the event, and actions to share,
 * download, delete or publish it. The current group and event live in the static
 * BaseActivity.currentGroup and currentItem. switchEvent moves currentItem along
 * currentGroup.clips and builds a fresh media cell, and updateEventInfo redraws the labels and
 * rebinds that cell's buttons. Playback runs startEventPlayback, then playEvent, which starts a
 * PelvilorCache server on a free local port and points the video view at its playlist;
 * stopPlayback tears this down. Sharing and downloading run as AsyncTasks, and most entry points
 * return early while isDownloadingEvent, isSharingVideo or isSharingLink is set.
 */
package com.pelvilor.manythingviewer.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.Clip;
import com.pelvilor.manythingviewer.Classes.HdStillClickListener;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Classes.PerformanceTimer;
import com.pelvilor.manythingviewer.Classes.ThumbnailCallback;
import com.pelvilor.manythingviewer.Classes.ThumbnailLoader;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorCache;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorVideoView;
import com.pelvilor.manythingviewer.PelvilorCustom.VideoProgressController;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many view fields point into the current media cell and are reassigned by createMediaCell on each
 * switch. Other fields are bound once in onCreate, and which ones depends on the orientation at
 * creation time. Callbacks and tasks read the fields when they run, not when they were created, so
 * they act on whatever cell or popup is current at that moment.
 */
public class ActivityEventFlow extends ActivityPelvilorActivity {
    static final String TAG8 = ActivityEventFlow.class.getSimpleName();
    /**
     * Details bar inside the current media cell. The landscape branch of updateEventInfo fills it,
     * and onConfigurationChanged hides it in both orientations: INVISIBLE keeps its space in
     * landscape, GONE drops it in portrait.
     */
    private RelativeLayout eventDetailsBar = null;
    /**
     * Created only in the portrait branch of onCreate, so it stays null when the screen starts in
     * landscape. That is why the share methods check it before posting the delayed alpha reset.
     */
    private Handler handler;
    private RelativeLayout clipContainer,mainRelativeLayout;
    RelativeLayout transparentOverlay;
    ImageView cellThumbnail,pauseButton,replayButton,thumbnailImage;
    ProgressBar playbackProgressBar;
    private TextView durationText,dateText,timeText,motionScoreText, upgradeText,clipChartText,editClipText,removeClipText,motionScoreLabel,headerTitleText,downloadText,deleteText,shareLinkText,sharePictureText,shareVideoText,amText,pmText;
    private LinearLayout shareClipButton,shareContainer,upgradeButton;
    private ImageView eventTypeImage,infoIcon;
    private BubbleLayout sharePopupLayout;
    /**
     * Holds just WRITE_EXTERNAL_STORAGE. The request codes used with it are 0 for sharing video, 1
     * for sharing a picture and 2 for downloading, and onRequestPermissionsResult resumes the
     * matching action.
     */
    private String[] permissions;
    /**
     * Both patterns use the default time zone. The 24-hour time pattern still ends in an "aa"
     * marker, which highlightAmPm trims off before showing the time.
     */
    private SimpleDateFormat dateFormat,timeFormat;
    /**
     * Wraps the header's right image. It exists only when onCreate ran in portrait, and
     * bindShareButtons does nothing while it is null.
     */
    private ThumbnailLoader eventThumbnailBinder;
    boolean isLoaded = false;
    boolean  isBusy = false;
    RelativeLayout contentContainer;
    /**
     * isForeground is true from onCreate or onResume until onPause, and ShareVideoTask opens its
     * chooser or dialog only while it is set. SharePictureTask and download tasks raise
     * isDownloadingEvent, video shares raise isSharingVideo, and link sharing raises
     * isSharingLink; each task lowers its own flag in onPostExecute.
     */
    private boolean isForeground = false, isDownloadingEvent = false,isSharingVideo = false,isSharingLink = false;
    private PopupWindow sharePopupWindow;
    /**
     * isRefreshing arms swipe detection on the video view and is cleared after one switch, so one
     * drag moves at most one event. isSwitchingEvent blocks further switches until the incoming
     * cell's animation ends.
     */
    boolean isPlayerActive = false,isRefreshing = false,isSwitchingEvent = false;
    Typeface museoSans300;
    private Typeface museoSans100;
    PelvilorVideoView videoView;
    /**
     * Server from the most recent playEvent call. stopPlayback and onDestroy stop it.
     */
    PelvilorCache mediaServer;
    /**
     * Rebuilt by createMediaCell for each cell around that cell's seek bar, and given the video
     * view in playEvent.
     */
    VideoProgressController mediaController;
    /**
     * downloadTracker times picture and video shares and videoDownloadTracker times downloads.
     * Each is created in a task's onPreExecute only when null and is set back to null once
     * finished, so overlapping tasks of one kind share a single timer.
     */
    private PerformanceTimer downloadTracker,videoDownloadTracker;
    /**
     * Lives from startEventPlayback until the first frame (onPrepared) or until stopPlayback
     * records a cancel lap. Whichever comes first nulls it, so only one of the two ends it.
     */
    PerformanceTimer playbackTracker;
    private FrameLayout shareFrame,downloadFrame,deleteFrame;
    /**
     * Shared by the container's swipe listener and the video view's listener; whichever sees
     * ACTION_DOWN overwrites touchStartX.
     */
    float touchStartX,touchStartY,touchX;
    boolean isPaused = false,controlsVisible = false;
    TextView dummyField;
    /**
     * Time of the latest tap on the video view. A delayed hide acts only when no newer tap has
     * come in since.
     */
    long lastSwitchTime = 0;

    // Shows the previous (direction 0) or next (direction 1) event of the list with a slide animation
    private void switchEvent(int direction) {
        // Ignored in landscape and while an earlier switch is animating. The flag is cleared only
        // after the incoming animation ends and the old cell is removed. No bounds check is made
        // here; the touch listeners check the index before calling.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !isSwitchingEvent) {
            isSwitchingEvent = true;
            // Stops the outgoing cell's server and player while the fields still point at its
            // views, before createMediaCell repoints them. The false argument keeps the old replay
            // button hidden.
            stopPlayback(false);
            int outAnimation;
            int inAnimation;
            // Direction 0 moves currentItem to the next index in clips and slides the old cell out
            // to the right; direction 1 moves to the previous index and slides it left. For
            // example, with currentItem at index 2, direction 0 selects index 3 and direction 1
            // selects index 1.
            if (direction == 0) {
                int index = ((ArrayList) BaseActivity.currentGroup.clips).indexOf(BaseActivity.currentItem);
                BaseActivity.currentItem = (Clip) ((ArrayList) BaseActivity.currentGroup.clips).get(index + 1);
                outAnimation = R.anim.slide_out_right;
                inAnimation = R.anim.slide_in_left;
            } else {
                int index = ((ArrayList) BaseActivity.currentGroup.clips).indexOf(BaseActivity.currentItem);
                BaseActivity.currentItem = (Clip) ((ArrayList) BaseActivity.currentGroup.clips).get(index - 1);
                outAnimation = R.anim.slide_out_left;
                inAnimation = R.anim.slide_in_right;
            }
            final View oldCell = contentContainer.getChildAt(0);
            // createMediaCell repoints videoView, cellThumbnail, thumbnailImage, the pause and
            // replay buttons, eventDetailsBar and mediaController at the new cell. So loadThumbnail,
            // updateEventInfo and onConfigurationChanged below all act on the incoming cell.
            View newCell = createMediaCell();
            loadThumbnail();
            updateEventInfo();
            // Reapplies the orientation layout and scale type to the new cell, and through
            // updateEventInfo binds its replay, pause and thumbnail click handlers.
            onConfigurationChanged(getResources().getConfiguration());
            contentContainer.addView(newCell);
            Animation outAnim = AnimationUtils.loadAnimation(this, outAnimation);
            Animation inAnim = AnimationUtils.loadAnimation(this, inAnimation);
            inAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The removal is posted so it runs after the animation callback returns.
                    // isSwitchingEvent is cleared in the same runnable, so a swipe cannot start
                    // another switch while two cells are still attached.
                    contentContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            contentContainer.removeView(oldCell);
                            isSwitchingEvent = false;
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            oldCell.startAnimation(outAnim);
            newCell.startAnimation(inAnim);
            // Reloads the header image for the newly selected item when that item is flagged.
            bindShareButtons();
        }
    }

    // Plays the event through a local server that proxies its playlist
    private void playEvent() throws IOException {
        // The free port is found by a probe that closes its socket right away. The server below
        // binds the port again.
        int port = findFreePort();
        // Start and end are passed in whole seconds, so 1_700_000_000_500 ms becomes
        // 1_700_000_000. currentItem.alertId is matched against Clip2.alertId in findClipForEvent.
        final PelvilorCache server = new PelvilorCache(port, this, BaseActivity.currentGroup.motionThumbsKey,
                BaseActivity.currentGroup.deviceId, BaseActivity.currentItem.start / 1000L,
                BaseActivity.currentItem.end / 1000L, BaseActivity.currentItem.isLive, BaseActivity.currentItem.alertId);
        // Each piece of server work gets a new daemon thread, so these threads do not keep the
        // process alive on their own.
        PelvilorCache.AsyncRunner runner = new PelvilorCache.AsyncRunner() {
            @Override
            public void exec(Runnable code) {
                Thread thread = new Thread(code);
                thread.setDaemon(true);
                thread.start();
            }
        };
        server.setAsyncRunner(runner);
        // Marks an "m3u8" lap on the playback timer when the server answers from its cache, but
        // only while a timer is running.
        server.listener = new PelvilorCache.CacheListener() {
            @Override
            public final void onCacheHit() {
                if (playbackTracker != null)
                    playbackTracker.recordLap("m3u8");
            }
        };
        // This bind is where playEvent can throw IOException; startEventPlayback then clears
        // isPlayerActive so another tap can retry. NanoHTTPD's start() binds to hostname when set,
        // otherwise to every local address on the port, and starts the daemon
        // "NanoHttpd Main Listener" thread.
        server.start();
        // Hands the new video view to the controller so its seek bar follows this player rather
        // than an earlier cell's.
        mediaController.videoView = videoView;
        mediaServer = server;
        videoView.setVideoURI(Uri.parse("http://127.0.0.1:" + port + "/alerturl.m3u8"));
        videoView.start();
        // Once the first frame is ready the spinner, thumbnail and controls are hidden and the
        // timer is finished with timing enabled. Nulling the timer stops a later stopPlayback from
        // also recording a cancel lap on it.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playbackProgressBar.setVisibility(View.GONE);
                cellThumbnail.setVisibility(View.GONE);
                mediaController.hide();
                if (playbackTracker != null) {
                    playbackTracker.recordLap("showframe");
                    playbackTracker.timingEnabled = true;
                    playbackTracker.finish();
                    playbackTracker = null;
                }
            }
        });
        // Normal end of the video: playback stops and the replay button stays visible through
        // stopPlayback(true).
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayback(true);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                server.stop();
                try {
                    server.clearEntry();
                } catch (FileNotFoundException e) {
                    new StringBuilder("Failed to delete alert: ").append(e.toString());
                }
                stopPlayback(true);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. The server is stopped, its cached files are dropped and the
                // replay button is left showing.
                return true;
            }
        });
        // Hides the play overlay and shows the video view with a spinner until onPrepared hides
        // the spinner again.
        thumbnailImage.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        playbackProgressBar.setVisibility(View.VISIBLE);
        // The age is the current time in seconds minus alertId, so alertId is treated as epoch
        // seconds. For example, now = 1_650_000_600 s and alertId = 1_650_000_000 log "600".
        String eventAge = Long.toString(System.currentTimeMillis() / 1000L - BaseActivity.currentItem.alertId);
        String itemId = Long.toString(BaseActivity.currentItem.alertId);
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "event");
        bundle.putString("item_id", itemId);
        bundle.putString("event_age", eventAge);
        Analytics.logEvent("view_event", bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_event_flow);
        // A single-entry permission array, shared by the download, picture and video actions and
        // checked again in onRequestPermissionsResult.
        permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        Analytics.logPageView("event_dtls_v");
        AccountManager.instance.pageLimit = 60;
        // Landscape starts with a black status bar and black backgrounds behind the full-window
        // video frame.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyStatusBarColor(getResources().getString(R.color.black));
        }
        contentContainer = (RelativeLayout) findViewById(R.id.relativeLayout);
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentContainer.setBackgroundColor(Color.BLACK);
            mainRelativeLayout.setBackgroundColor(Color.BLACK);
        }
        // The first media cell must exist before loadThumbnail, which loads into cellThumbnail, and
        // before updateEventInfo and onConfigurationChanged, which use the cell's views.
        contentContainer.addView(createMediaCell());
        loadThumbnail();
        // museoSansLight loads the same asset as museoSans100. museoSans100 and museoSans300 are
        // fields because the popups and the landscape branch use them after onCreate returns.
        museoSans100 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
        museoSans300 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
        Typeface museoSansLight = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
        Typeface museoSansBold = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
        // Portrait binds the full details panel, header, share, download and delete controls.
        // Landscape binds only the date, length, score and icon views, so portrait-only fields
        // stay null when the screen starts in landscape.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.header);
            HeaderBar titleHeader = new HeaderBar(headerContainer, this);
            titleHeader.setCenterTextVisibility(View.VISIBLE);
            titleHeader.setRightImageVisibility(View.VISIBLE);
            // The header image starts empty and is loaded only by bindShareButtons for flagged
            // events.
            titleHeader.rightImage.setImageBitmap(null);
            TextView titleText = titleHeader.centerText;
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.events));
            ImageView rightButton = titleHeader.rightImage;
            eventThumbnailBinder = new ThumbnailLoader(rightButton);
            transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlay);
            transparentOverlay.setVisibility(View.GONE);
            dateText = (TextView) findViewById(R.id.date);
            durationText = (TextView) findViewById(R.id.duration);
            timeText  = (TextView) findViewById(R.id.time);
            motionScoreText  = (TextView) findViewById(R.id.score);
            amText = (TextView)findViewById(R.id.am);
            pmText = (TextView)findViewById(R.id.pm);
            shareFrame = (FrameLayout) findViewById(R.id.shareFrame);
            downloadFrame = (FrameLayout) findViewById(R.id.downloadFrame);
            deleteFrame = (FrameLayout) findViewById(R.id.deleteFrame);
            clipContainer = (RelativeLayout) findViewById(R.id.relativeLayout4);
            shareClipButton  = (LinearLayout) findViewById(R.id.shareClipButton);
            TextView durationMeasurement = (TextView) findViewById(R.id.durationText);
            TextView scoreHeader =  (TextView) findViewById(R.id.motionscoreText);
            TextView submitPublicClip = (TextView)findViewById(R.id.submitPublicClipText);
            submitPublicClip.setTypeface(museoSans300);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
            infoIcon = (ImageView) findViewById(R.id.infoIcon);
            clipChartText = (TextView) findViewById(R.id.onClipChartText);
            editClipText = (TextView) findViewById(R.id.editText);
            removeClipText = (TextView) findViewById(R.id.removeText);
            eventTypeImage = (ImageView) findViewById(R.id.eventTypeImage);
            motionScoreLabel = (TextView)findViewById(R.id.motionscoreText);
            upgradeText = (TextView)findViewById(R.id.upgradeToCloudRecordingText);
            upgradeButton = (LinearLayout)findViewById(R.id.upgradeButton);
            headerTitleText = (TextView)findViewById(R.id.shareText);
            downloadText = (TextView)findViewById(R.id.downloadText);
            deleteText = (TextView)findViewById(R.id.deleteText);
            // Installer accounts get dark grey time, duration and score text instead of the
            // layout's colours.
            if(AppUtils.isAccountInstaller()){
                timeText.setTextColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
                durationText.setTextColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
                motionScoreText.setTextColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
            }
            AppUtils.expandTouchArea(infoIcon.getRootView(), infoIcon, 40);
            titleText.setTypeface(museoSansBold);
            dateText.setTypeface(museoSans300);
            durationText.setTypeface(museoSans300);
            motionScoreText.setTypeface(museoSans300);
            timeText.setTypeface(museoSansLight);
            amText.setTypeface(museoSansLight);
            pmText.setTypeface(museoSansLight);
            clipChartText.setTypeface(museoSans300);
            headerTitleText.setTypeface(museoSansLight);
            downloadText.setTypeface(museoSansLight);
            deleteText.setTypeface(museoSansLight);
            durationMeasurement.setTypeface(museoSans300, Typeface.BOLD);
            scoreHeader.setTypeface(museoSans300, Typeface.BOLD);
            progressBar.setVisibility(View.GONE);
            shareClipButton.setMinimumWidth(clipContainer.getWidth());
            // Shows the information bubble centred on the icon with the dimming overlay behind it.
            // The overlay is hidden again when the bubble is dismissed.
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logButtonClick("event_details_clip_i");
                    BubbleLayout bubbleLayout = (BubbleLayout)LayoutInflater.from(ActivityEventFlow.this).inflate(R.layout.custom_information_sharing_popup, null);
                    PopupWindow popupWindow = BubblePopupHelper.create(ActivityEventFlow.this, bubbleLayout);
                    dummyField = (TextView)bubbleLayout.findViewById(R.id.infoText);
                    dummyField.setTypeface(museoSans300);
                    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                    transparentOverlay.setVisibility(View.VISIBLE);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public final void onDismiss() {
                            // 0 is the value of View.VISIBLE, so the overlay is hidden only if it
                            // is still showing.
                            if (transparentOverlay.getVisibility() == 0)
                                transparentOverlay.setVisibility(View.GONE);
                        }
                    });
                }
            });
            handler = new Handler();
            TimeZone tz = TimeZone.getDefault();
            // The date pattern yields text such as "Tuesday, Mar 5". The time pattern follows the
            // device's 24-hour setting but keeps the AM/PM marker in both forms.
            dateFormat = new SimpleDateFormat("EEEE, MMM d");
            if (DateFormat.is24HourFormat(this))
                timeFormat = new SimpleDateFormat("HH:mm:ss aa");
            else
                timeFormat = new SimpleDateFormat("h:mm:ss aa");
            dateFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
            updateEventInfo();
        }
        else{
            // The landscape branch reads the same field names from the activity-level bar ids and
            // builds identical formatters.
            eventTypeImage = (ImageView)findViewById(R.id.eventBarRightImage);
            durationText = (TextView) findViewById(R.id.eventLength);
            dateText = (TextView) findViewById(R.id.eventDate);
            motionScoreText  =  (TextView) findViewById(R.id.motionScore);
            durationText.setTypeface(museoSans300);
            motionScoreText.setTypeface(museoSans300);
            dateText.setTypeface(museoSansLight);
            TimeZone tz = TimeZone.getDefault();
            dateFormat = new SimpleDateFormat("EEEE, MMM d");
            if (DateFormat.is24HourFormat(this))
                timeFormat = new SimpleDateFormat("HH:mm:ss aa");
            else
                timeFormat = new SimpleDateFormat("h:mm:ss aa");
            dateFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
            updateEventInfo();
        }
        bindShareButtons();
        // Swipe handling for the area around the media cell; the video view has its own listener,
        // and it consumes the touches that land on it.
        contentContainer.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean gestureResult =  false;
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        // Returning true on ACTION_DOWN is what lets this listener receive the
                        // matching ACTION_UP, where the gesture is decided.
                        gestureResult = true;
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        // The gesture is measured from the down point. From (100,200) to
                        // (110,260), diffY is 60, more than 30 and more than |diffX| = 10, so in
                        // portrait the screen closes. From (300,100) to (200,110), diffX is -100,
                        // which moves to the previous index when there is one.
                        float diffX = event.getX() - touchStartX;
                        float diffY = event.getY() - touchStartY;
                        if(diffY > 30 && Math.abs(diffY) > Math.abs(diffX) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                            // Closing by swipe reports RESULT_CANCELED to the caller and slides
                            // the screen down.
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            overridePendingTransition(R.anim.stay, R.anim.slide_top_to_bottom);
                            gestureResult = true;
                        }
                        else if (Math.abs(diffX) > 30 && Math.abs(diffX) > Math.abs(diffY)) {
                            ArrayList events = (ArrayList) BaseActivity.currentGroup.clips;
                            int index = events.indexOf(BaseActivity.currentItem);
                            // The index checks keep switchEvent inside the list: direction 0 needs
                            // a following element and direction 1 a preceding one.
                            if (diffX > 0 && index + 1 < events.size()) {
                                switchEvent(0);
                                gestureResult = true;
                            }
                            else if (diffX < 0 && index > 0) {
                                switchEvent(1);
                                gestureResult = true;
                            }
                        }
                        break;
                }
                return gestureResult;
            }
        });
        connect("live");
        // Layout for the current orientation is applied only after the cell and the views it uses
        // exist, because onConfigurationChanged reads videoView and eventDetailsBar.
        this.onConfigurationChanged(getResources().getConfiguration());
        isForeground = true;
    }
    final void loadThumbnail() {
        try {
            // The thumbnail address joins the group's motionThumbsKey, "/getalertthumb/", the
            // device id and the event's alertId. It is loaded into the current cell's thumbnail
            // with memory and disk caching and with the loader's request headers attached.
            String thumbUrl = BaseActivity.currentGroup.motionThumbsKey + "/getalertthumb/"
                    + BaseActivity.currentGroup.deviceId + "/"
                    + BaseActivity.currentItem.alertId;
            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
            ImageView imageView = cellThumbnail ;
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            // The nocamera drawable stands in for an empty address and for a failed load.
            // onLoadingStarted also shows it while the load runs, so a reused view does not keep
            // the previous event's image.
            options.showImageForEmptyUri(R.drawable.nocamera);
            options.showImageOnFail(R.drawable.nocamera);
            options.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
            options.delayBeforeLoading(0);
            options.cacheInMemory(true);
            options.cacheOnDisk(true);
            imageLoader.displayImage(thumbUrl, imageView, options.build(), new SimpleImageLoadingListener() {
                @Override
                public final void onLoadingStarted(String imageUri, View view) {
                    cellThumbnail.setImageResource(R.drawable.nocamera);
                }

                @Override
                public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                }

                @Override
                public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the spinner is hidden so the cell does not look as if it is still
                    // loading.
                    playbackProgressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            // Exceptions while building or starting the load are caught here and the thumbnail
            // keeps its current image.
            new StringBuilder("Failed to build URL: ").append(e.toString());
        }
    }
    final View createMediaCell() {
        // Each call inflates a new cell and repoints every cell field at it, along with a new
        // progress controller. Code that held the old views keeps acting on those, and later field
        // reads see the new cell.
        View mediaCell= getLayoutInflater().inflate(R.layout.layout_pelvilor_media_cell, null);
        videoView = (PelvilorVideoView) mediaCell.findViewById(R.id.videoView1);
        thumbnailImage = (ImageView) mediaCell.findViewById(R.id.imageView2);
        cellThumbnail = (ImageView) mediaCell.findViewById(R.id.imageView1);
        playbackProgressBar = (ProgressBar) mediaCell.findViewById(R.id.progressBar1);
        pauseButton = (ImageView) mediaCell.findViewById(R.id.pause);
        replayButton = (ImageView) mediaCell.findViewById(R.id.replayinbox);
        eventDetailsBar = (RelativeLayout)mediaCell.findViewById(R.id.eventDetailsBar);
        SeekBar seeker = (SeekBar) mediaCell.findViewById(R.id.media_controller_seek_bar);
        mediaController = new VideoProgressController(seeker);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionevent) {
                // The cases use the raw MotionEvent action values: 0 is ACTION_DOWN, 1 is
                // ACTION_UP and 2 is ACTION_MOVE.
                switch (motionevent.getAction()) {
                default:
                    break;

                case 0:
                    // Arms swipe detection and records the start x for the horizontal check in
                    // ACTION_MOVE.
                    isRefreshing = true;
                    touchStartX = motionevent.getX();
                    break;

                case 1:
                    // A tap toggles the pause, replay and seek controls, but only while a player
                    // is active and not paused. It also schedules a check 3 seconds later that
                    // hides the controls.
                    lastSwitchTime = System.currentTimeMillis();
                    try {
                        if (!isPaused && isPlayerActive && !controlsVisible) {
                            pauseButton.setVisibility(View.VISIBLE);
                            replayButton.setVisibility(View.VISIBLE);
                            mediaController.show();
                            controlsVisible = true;
                        } else
                        if (!isPaused && isPlayerActive && controlsVisible) {
                            pauseButton.setVisibility(View.GONE);
                            replayButton.setVisibility(View.GONE);
                            mediaController.hide();
                            controlsVisible = false;
                        }
                    }
                    catch (Exception exception) {
                        String tag = TAG8;
                        new StringBuilder("Failed to show buttons: ").append(exception.toString());
                    }
                    view.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // Only the newest tap's check hides the controls. With taps at 0 ms
                            // and 2000 ms, the first check runs at 3000 ms and sees 1000 ms since
                            // the last tap, so it does nothing; the second hides the controls at
                            // 5000 ms.
                            if (System.currentTimeMillis() - lastSwitchTime >= 3000L)
                                try {
                                    pauseButton.setVisibility(View.GONE);
                                    replayButton.setVisibility(View.GONE);
                                    // The controls are hidden, so the next tap shows them again.
                                    controlsVisible = false;
                                    if (videoView.isPlaying())
                                        mediaController.hide();
                                }
                                catch (Exception exception) {
                                    String tag = TAG8;
                                    new StringBuilder("Failed to set visibilities:").append(exception.toString());
                                }
                        }
                    }, 3000L);
                    break;

                case 2:
                    // Horizontal swipe of more than 90px switches to the neighbouring event
                    if (isRefreshing) {
                        // Dragging right past the threshold calls switchEvent(0) when a following
                        // element exists, and dragging left calls switchEvent(1) when currentItem
                        // is not the first. Clearing isRefreshing stops the rest of the same drag
                        // from switching again.
                        touchX = motionevent.getX();
                        if (touchX - touchStartX > 90F && ActivityEventFlow.indexOfCurrentItem() < ((ArrayList) ActivityEventFlow.getCurrentGroup().clips).size() - 1) {
                            switchEvent(0);
                            isRefreshing = false;
                        } else
                        if (touchStartX - touchX > 90F && ActivityEventFlow.indexOfCurrentItem() != 0) {
                            switchEvent(1);
                            isRefreshing = false;
                        }
                    }
                    break;
                }
                // Consuming every event keeps the gesture with the video view, so the container's
                // swipe listener does not handle it as well.
                return true;
            }
        });
        // A new cell starts idle, showing only the event thumbnail, until playback is started.
        videoView.setVisibility(View.GONE);
        playbackProgressBar.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        cellThumbnail.setVisibility(View.VISIBLE);
        return mediaCell;
    }
    final void bindShareButtons() {
        // Only screens created in portrait, which have the header binder, and only flagged events
        // load the header image and attach the HD-still click listener. Otherwise the header image
        // is left as it was.
        if (eventThumbnailBinder != null && BaseActivity.currentItem.isFlagged) {
            ThumbnailLoader binder = eventThumbnailBinder;
            ImageLoaderProvider.getImageLoader().displayImage(ThumbnailLoader.thumbnailUrl(), binder.imageView,
                    ThumbnailLoader.defaultDisplayOptions(), new ThumbnailCallback(binder));
            ImageView imageButton = binder.imageView;
            ActivityEventFlow listener = ActivityEventFlow.this;
            imageButton.setOnClickListener(new HdStillClickListener(binder, listener));
        }
    }
    private void updateClipButtons(){
        // Hidden events swap the info, share, download and delete controls for the upgrade button
        // and text. Visible events restore them and hide the upgrade controls.
        if (AppUtils.isEventHidden((ArrayList)BaseActivity.currentGroup.clips,BaseActivity.currentItem)) {
            infoIcon.setVisibility(View.GONE);
            shareFrame.setVisibility(View.GONE);
            downloadFrame.setVisibility(View.GONE);
            Device.applyVisibility(BaseActivity.currentGroup,deleteFrame,View.GONE);
            shareClipButton.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeText.setVisibility(View.VISIBLE);
        }else {
            // The info icon copies the share button's visibility, which updateEventInfo has just
            // set, so the two appear and disappear together.
            infoIcon.setVisibility(shareClipButton.getVisibility());
            shareFrame.setVisibility(View.VISIBLE);
            downloadFrame.setVisibility(View.VISIBLE);
            deleteFrame.setVisibility(View.VISIBLE);
            Device.applyVisibility(BaseActivity.currentGroup,deleteFrame,View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);
            upgradeText.setVisibility(View.GONE);
        }
    }
    private void setupClickableSpans() {
        // Both links are spans over the whole label text. LinkMovementMethod is needed so taps on
        // the TextView reach the ClickableSpan.
        SpannableString editClipString = new SpannableString(editClipText.getText());
        editClipString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Analytics.logButtonClick("event_details_edit_b");
                // Edit reads currentItem.parent, which updateEventInfo links to the matching clip
                // before these spans are shown. It opens the clip editor with request code 2, and
                // onActivityResult copies the edited fields back.
                String logger = ActivityEventFlow.getCurrentGroup().motionThumbsKey;
                String serial = ActivityEventFlow.getCurrentGroup().deviceId;
                String clipId = ActivityEventFlow.getCurrentItem().parent.id;
                long startTime = ActivityEventFlow.getCurrentItem().parent.startTime;
                long endTime = ActivityEventFlow.getCurrentItem().parent.endTime;
                int allowPelvilor  = ActivityEventFlow.getCurrentItem().parent.allowPelvilor;
                int shared = ActivityEventFlow.getCurrentItem().parent.shared;
                String clipTitle = ActivityEventFlow.getCurrentItem().parent.title;
                // The text "null" is treated like a missing title and sent as empty.
                if(clipTitle == null || clipTitle.equals("null")){
                    clipTitle = "";
                }
                String clipDescription = ActivityEventFlow.getCurrentItem().parent.description;
                String clipCategoryId = ActivityEventFlow.getCurrentItem().parent.categoryId;
                int favourite = ActivityEventFlow.getCurrentItem().parent.favourite;
                String stillUrl = "https://clipcdn.example/clips/" + ActivityEventFlow.getCurrentItem().parent.id + "/splash.jpg";
                Intent publicClip = new Intent(ActivityEventFlow.this,ActivityPublicClipCreation.class);
                publicClip.putExtra("uid", serial);
                publicClip.putExtra("logger", logger);
                publicClip.putExtra("clipId", clipId);
                publicClip.putExtra("startt", startTime);
                publicClip.putExtra("endt", endTime);
                publicClip.putExtra("stillUrl", stillUrl);
                publicClip.putExtra("allowPelvilor", allowPelvilor);
                publicClip.putExtra("shared", shared);
                publicClip.putExtra("title", clipTitle);
                publicClip.putExtra("description", clipDescription);
                publicClip.putExtra("categoryId",clipCategoryId);
                publicClip.putExtra("favourite",favourite);
                ActivityEventFlow.this.startActivityForResult(publicClip, 2);
                ActivityEventFlow.this.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
            }
        }, 0, editClipText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editClipText.setText(editClipString);
        editClipText.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString removeClipString = new SpannableString(removeClipText.getText());
        removeClipString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Analytics.logButtonClick("event_details_remove_b");
                // The EditClipTask constructor removes the clip from the group's entries on this
                // thread before the request starts, so findClipForEvent no longer finds it. The
                // local parent is then marked unshared and the panel switches back to the share
                // button.
                ActivityEventFlow.EditClipTask clipTask = new EditClipTask(ActivityEventFlow.getCurrentItem().parent);
                clipTask.execute();
                ActivityEventFlow.getCurrentItem().parent.allowPelvilor = 0;
                ActivityEventFlow.getCurrentItem().parent.shared = 0;
                shareClipButton.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.VISIBLE);
                clipChartText.setVisibility(View.GONE);
                editClipText.setVisibility(View.GONE);
                removeClipText.setVisibility(View.GONE);
            }
        }, 0, removeClipText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        removeClipText.setText(removeClipString);
        removeClipText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    public void makePublicClip(View view) {
        // Without a clip for this event, the creation screen opens with the event's own times and
        // alertId under request code 1. With a clip, the editor opens with currentItem.parent's
        // fields under request code 2 and clipCreated false.
        Clip2 clip = findClipForEvent();
        if(clip == null) {
            Analytics.logButtonClick("event_dtls_submit_clip_b");
            String logger = BaseActivity.currentGroup.motionThumbsKey;
            String serial = BaseActivity.currentGroup.deviceId;
            long alertId = BaseActivity.currentItem.alertId;
            long startTime = BaseActivity.currentItem.start;
            long endTime = BaseActivity.currentItem.end;
            boolean isLive = BaseActivity.currentItem.isLive;
            // The still address uses the start time in whole seconds and ends with the account's
            // auth token; a start of 1_650_000_123_456 ms becomes 1_650_000_123.
            String stillUrl = logger + "/getstill/" + serial + "/" + startTime / 1000 + "/" + AccountManager.instance.authToken;
            Intent publicClip = new Intent(ActivityEventFlow.this,ActivityPublicClipCreation.class);
            publicClip.putExtra("uid", serial);
            publicClip.putExtra("logger", logger);
            publicClip.putExtra("alertId", alertId);
            publicClip.putExtra("stillUrl", stillUrl);
            publicClip.putExtra("startt", startTime);
            publicClip.putExtra("endt", endTime);
            // The "rom" extra carries the event's isLive flag.
            publicClip.putExtra("rom", isLive);
            ActivityEventFlow.this.startActivityForResult(publicClip, 1);
            ActivityEventFlow.this.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
        }
        else{
            // This branch reads currentItem.parent rather than the clip found above;
            // updateEventInfo links the two when it finds a clip for the event.
            String logger = BaseActivity.currentGroup.motionThumbsKey;
            String serial = BaseActivity.currentGroup.deviceId;
            String clipId = BaseActivity.currentItem.parent.id;
            long startTime = BaseActivity.currentItem.parent.startTime;
            long endTime = BaseActivity.currentItem.parent.endTime;
            int allowPelvilor = BaseActivity.currentItem.parent.allowPelvilor;
            int shared = BaseActivity.currentItem.parent.shared;
            String clipTitle = BaseActivity.currentItem.parent.title;
            if(clipTitle == null || clipTitle.equals("null")) {
                clipTitle = "";
            }
            String clipDescription = BaseActivity.currentItem.parent.description;
            String clipCategoryId = BaseActivity.currentItem.parent.categoryId;
            int favourite = BaseActivity.currentItem.parent.favourite;
            String stillUrl = "https://clipcdn.example/clips/" + BaseActivity.currentItem.parent.id + "/splash.jpg";
            Intent publicClip = new Intent(ActivityEventFlow.this,ActivityPublicClipCreation.class);
            publicClip.putExtra("uid", serial);
            publicClip.putExtra("logger", logger);
            publicClip.putExtra("clipId", clipId);
            publicClip.putExtra("startt", startTime);
            publicClip.putExtra("endt", endTime);
            publicClip.putExtra("stillUrl", stillUrl);
            publicClip.putExtra("allowPelvilor", allowPelvilor);
            publicClip.putExtra("shared", shared);
            publicClip.putExtra("title", clipTitle);
            publicClip.putExtra("description", clipDescription);
            publicClip.putExtra("categoryId",clipCategoryId);
            publicClip.putExtra("favourite",favourite);
            publicClip.putExtra("clipCreated",false);
            ActivityEventFlow.this.startActivityForResult(publicClip, 2);
            ActivityEventFlow.this.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
        }
    }
    // Highlights the AM or PM label and shows the time cut off before its AM/PM marker
    private void highlightAmPm(String timeString){
        // Every character is copied while the loop looks for an 'a'/'A' or 'p'/'P'. A match sets
        // one label to #F0EFEF and the other to an account-dependent colour, and records the match
        // position; a later match overwrites an earlier one. With "3:07:45 PM", 'P' sits at index
        // 8, so the label text becomes "3:07:45 " and the PM label gets the account colour.
        char[] time = new char[timeString.length()];
        int amPmIndex = timeString.length() - 1;
        for(int i = 0; i < timeString.length();i++){
            if(timeString.charAt(i) == 'a' || timeString.charAt(i) == 'A'){
                pmText.setTextColor(Color.parseColor("#F0EFEF"));
                if(AppUtils.isAccountInstaller()) {
                    amText.setTextColor(Color.parseColor("#424143"));
                    amPmIndex = i;
                }
                else{
                    amText.setTextColor(Color.parseColor("#FFAA99"));
                    amPmIndex = i;
                }
            }
            if(timeString.charAt(i) == 'p' || timeString.charAt(i) == 'P'){
                amText.setTextColor(Color.parseColor("#F0EFEF"));
                if(AppUtils.isAccountInstaller()) {
                    pmText.setTextColor(Color.parseColor("#424143"));
                    amPmIndex = i;
                }
                else{
                    pmText.setTextColor(Color.parseColor("#FFAA99"));
                    amPmIndex = i;
                }
            }
            time[i] = timeString.charAt(i);
        }
        time = Arrays.copyOfRange(time,0,amPmIndex);
        timeText.setText(String.valueOf(time));
    }
    public void downloadVideo(View view){
        // Without the storage permission, API 23 and above ask with request code 2 and the
        // download continues in onRequestPermissionsResult. With it, nothing starts while another
        // share or download is running.
        if (!AppUtils.hasPermissions(ActivityEventFlow.this, permissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(ActivityEventFlow.this, permissions, 2);
            }
        }
        else{
            if (isDownloadingEvent || isSharingVideo || isSharingLink) {
                return;
            }
            Analytics.logButtonClick("event_dtls_download_b");
            // false makes ShareVideoTask save into the public DCIM/Camera folder and show a
            // completion dialog instead of a chooser.
            new ShareVideoTask(false).execute();
        }
    }
    final void updateEventInfo() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Clip clip = BaseActivity.currentItem;
            // Portrait shows the date and time of the event's offset field, while the landscape
            // branch uses start.
            Date clipdate = new Date(clip.offset);
            Date clipTime = new Date(clip.offset);
            String datestring = dateFormat.format(clipdate);
            String timeString =  timeFormat.format(clipTime);
            highlightAmPm(timeString);
            // The yesterday test compares year and day of year, so a clip on the same day of year
            // a year earlier does not count. It runs before the today test; the two cannot both
            // match.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            Calendar clipCal = Calendar.getInstance();
            clipCal.setTime(clipdate);
            if (yesterday.get(Calendar.YEAR) == clipCal.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == clipCal.get(Calendar.DAY_OF_YEAR))
                dateText.setText(R.string.yesterday);

            else if (DateUtils.isToday(BaseActivity.currentItem.offset)) {
                dateText.setText(R.string.today);
            }
            else {
                dateText.setText(datestring);
            }
            // Hidden events keep whatever share or clip controls were last shown here, and
            // updateClipButtons below hides them.
            if(!AppUtils.isEventHidden((ArrayList) BaseActivity.currentGroup.clips, BaseActivity.currentItem)) {
                Clip2 existingClip = findClipForEvent();
                if(existingClip == null){
                    shareClipButton.setVisibility(View.VISIBLE);
                    infoIcon.setVisibility(View.VISIBLE);
                    clipChartText.setVisibility(View.GONE);
                    editClipText.setVisibility(View.GONE);
                    removeClipText.setVisibility(View.GONE);
                }
                else{
                    // Links clip and event in both directions, so the edit, remove and
                    // makePublicClip paths can reach the clip through currentItem.parent.
                    existingClip.event = BaseActivity.currentItem;
                    BaseActivity.currentItem.parent = existingClip;
                    // allowPelvilor 0 shows the share button; any other value shows the chart
                    // text with the edit and remove links.
                    if(existingClip.allowPelvilor == 0) {
                        shareClipButton.setVisibility(View.VISIBLE);
                        infoIcon.setVisibility(View.VISIBLE);
                        clipChartText.setVisibility(View.GONE);
                        editClipText.setVisibility(View.GONE);
                        removeClipText.setVisibility(View.GONE);
                    }
                    else {
                        shareClipButton.setVisibility(View.GONE);
                        infoIcon.setVisibility(View.GONE);
                        clipChartText.setVisibility(View.VISIBLE);
                        editClipText.setVisibility(View.VISIBLE);
                        removeClipText.setVisibility(View.VISIBLE);
                        setupClickableSpans();
                    }
                }
            }
            updateClipButtons();
            // Duration is whole seconds, truncated: start 0 and end 12_900 ms show "12s".
            durationText.setText(Long.toString((BaseActivity.currentItem.end-BaseActivity.currentItem.start)/1000)+"s");
            // Portrait draws the event icon and score with black, and the landscape branch below
            // uses white.
            AppUtils.updateEventIcon(eventTypeImage,motionScoreText,motionScoreLabel,BaseActivity.currentItem, Color.BLACK);
        }
        else{
            // Landscape reads the current cell's details bar, so after a switch the new cell's
            // labels are filled. The motionScoreLabel passed here is the one bound in portrait,
            // which stays null when the screen started in landscape.
            Date clipTime = new Date(BaseActivity.currentItem.start);
            String timeString =  timeFormat.format(clipTime);
            TextView date = (TextView) eventDetailsBar.findViewById(R.id.eventDate);
            TextView duration = (TextView) eventDetailsBar.findViewById(R.id.eventLength);
            TextView motionScore = (TextView) eventDetailsBar.findViewById(R.id.motionScore);
            ImageView eventTypeImage = (ImageView) eventDetailsBar.findViewById(R.id.eventBarRightImage);
            date.setText(timeString);
            duration.setText(Long.toString((BaseActivity.currentItem.end-BaseActivity.currentItem.start)/1000)+"s");
            AppUtils.updateEventIcon(eventTypeImage,motionScore,motionScoreLabel,BaseActivity.currentItem,Color.WHITE);
        }
        // Hidden events get no playback, and tapping the thumbnail shows the restricted-event
        // dialog, whose confirm opens the upgrade screen as upgradeNow does. Exceptions
        // from this setup are swallowed.
        try {
            if(AppUtils.isEventHidden((ArrayList) BaseActivity.currentGroup.clips, BaseActivity.currentItem)){
                replayButton.setOnClickListener(null);
                pauseButton.setOnClickListener(null);
                thumbnailImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logPopupView("device_dtls_restricted_event_p");

                        showDialogWithListener(AppUtils.getStringOrEmpty(ActivityEventFlow.this, R.string.upgrade_to_view),
                                AppUtils.getStringOrEmpty(ActivityEventFlow.this, R.string.upgrade_view_this_event), 1, new MessageDialog.DismissCallback() {
                            @Override
                            public final void onResult(int i) {
                                // Result 0 is the dialog's confirm choice; any other result just
                                // closes the dialog.
                                if (i == 0) {
                                    Intent intent = new Intent(ActivityEventFlow.this, AppUtils.isAccountInstaller() ? ActivityAccount.class : ActivityMyPlan.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("EventStartTime", Long.toString(ActivityEventFlow.getCurrentItem().start));
                                    bundle.putString("AlertId", Long.toString(ActivityEventFlow.getCurrentItem().alertId));
                                    bundle.putString("UpgradeReason", "alert_expired");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            }
                        });
                    }
                });
                // Rerun so the upgrade controls are shown even when the portrait branch above was
                // skipped.
                updateClipButtons();
            }
            else{
                // Thumbnail taps start or resume playback; startEventPlayback ignores them while a
                // player is active. Replay restarts an active player from the start and otherwise
                // starts playback; pause pauses it.
                mediaController.resetProgress();
                // Handlers are rebound on each call because the cell, and therefore these views,
                // may be new since the last call.
                replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isPlayerActive) {
                            Analytics.logButtonClick("event_dtls_replay_b");
                            String tag = ActivityEventFlow.TAG8;
                            DebugLog.log();
                            pauseButton.setVisibility(View.GONE);
                            replayButton.setVisibility(View.GONE);
                            // Seeks first because start() alone resumes from the current position.
                            videoView.seekTo(0);
                            videoView.start();
                        } else
                        startEventPlayback();
                    }
                });
                pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logButtonClick("event_dtls_pause_b");
                        String tag = ActivityEventFlow.TAG8;
                        DebugLog.log();
                        isPaused = true;
                        videoView.pause();
                        pauseButton.setVisibility(View.GONE);
                        replayButton.setVisibility(View.GONE);
                        thumbnailImage.setImageResource(R.drawable.playiconshadow);
                        thumbnailImage.setVisibility(View.VISIBLE);
                    }
                });
                thumbnailImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEventPlayback();
                    }
                });
                mediaController.hide();
            }
        } catch (Exception e) {
            new StringBuilder("Failed to set MediaController: ").append(e.toString());
        }
    }
    /**
     * A paused video resumes where it stopped. Otherwise isPlayerActive blocks a second start. It
     * is cleared by stopPlayback, or when playEvent throws IOException, so a later tap can retry.
     */
    private void startEventPlayback() {
        Analytics.logButtonClick("event_details_play_b");
        if (isPaused) {
            videoView.start();
            thumbnailImage.setVisibility(View.GONE);
            mediaController.hide();
            isPaused = false;
            return;
        }
        if (isPlayerActive) {
            return;
        }
        // Set before playEvent so a second tap during setup is ignored. The catch puts it back
        // when the server cannot bind.
        isPlayerActive = true;
        try {
            playEvent();
        } catch (IOException e) {
            isPlayerActive = false;
        }
        // The timer is created after playEvent returns. onPrepared arrives later on the UI thread,
        // so it finds this timer and finishes it. The report names the device, the event and the
        // camera's motionThumbsKey, which is empty when AccountManager knows no camera with that
        // serial.
        if (playbackTracker == null) {
            playbackTracker = new PerformanceTimer(this);
            playbackTracker.setup("view_event");
            playbackTracker.clockOffset = 0.0D;
            String serial = ActivityEventFlow.getCurrentGroup().serial;
            String s = "";
            Device device = AccountManager.instance.findCamera(serial);
            if (device != null)
                s = device.motionThumbsKey;
            JSONObject jsonobject = new JSONObject();
            try {
                jsonobject.put("device", ActivityEventFlow.getCurrentGroup().serial);
                jsonobject.put("event", ActivityEventFlow.getCurrentItem().alertId);
                jsonobject.put("eventSourceLogger", s);
            }
            catch (JSONException jsonexception) {
                jsonexception.printStackTrace();
            }
            playbackTracker.report = jsonobject;
            playbackTracker.start();
        }
    }
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // Stops the local server started by playEvent, if one was started.
        if (mediaServer != null) {
            mediaServer.stop();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // updateEventInfo runs again on every return to the screen, after onActivityResult has
        // applied any clip changes.
        isForeground = true;
        updateEventInfo();
        AppUtils.updateStreamTitle("event_screen_opened",getRecorder(),true );
    }
    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        // Leaving the screen stops the player and the local server, and hides the replay button.
        stopPlayback(false);
    }
    static int findFreePort() {
        // Tries ports from 8002 upward by opening and closing a ServerSocket. A bind failure moves
        // to the next port. With 8002 and 8003 in use it returns 8004. The loop ends only when a
        // bind succeeds.
        boolean foundPort = false;
        int port = 8002;
        while (!foundPort) {
            try {
                ServerSocket socket = new ServerSocket(port);
                foundPort = true;
                socket.close();
            } catch (IOException e) {
                e.getMessage();
                port++;
            }
        }
        return port;
    }
    private void stopPlayback(final boolean showThumbnail) {
        // The server is stopped first so it serves nothing more. The view changes go through
        // runOnUiThread, which runs them at once when called on the UI thread, as all callers here
        // are; after switchEvent's call they therefore land on the outgoing cell.
        DebugLog.clear();
        if (mediaServer != null) {
            mediaServer.stop();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
                if (cellThumbnail != null)
                    cellThumbnail.setVisibility(View.VISIBLE);
                if (thumbnailImage != null)
                    thumbnailImage.setVisibility(View.VISIBLE);
                if (pauseButton != null)
                    pauseButton.setVisibility(View.GONE);
                if (replayButton != null)
                    replayButton.setVisibility(showThumbnail ? View.VISIBLE : View.GONE);
                playbackProgressBar.setVisibility(View.GONE);
                mediaController.resetProgress();
            }
        });
        try {
            videoView.setVideoURI(null);
            videoView.stopPlayback();
        } catch (Exception e) {
            new StringBuilder("Failed to reset player: ").append(e.toString());
        }
        // A timer still running here means no frame was shown, so it is closed with a "cancel"
        // lap.
        if (playbackTracker != null) {
            playbackTracker.recordLap("cancel");
            playbackTracker.finish();
            playbackTracker = null;
        }
        isPlayerActive = false;
        // A stopped player has nothing to resume and no controls showing.
        isPaused = false;
        controlsVisible = false;
    }
    public void upgradeNow(View view) {
        // Installers go to the account screen and others to the plan screen. The extras carry the
        // event start, alertId and an "alert_expired" reason, the same as the restricted-event
        // dialog.
        boolean isInstaller = AppUtils.isAccountInstaller();
        Intent intent = (isInstaller ? new Intent(this, ActivityAccount.class) : new Intent(this, ActivityMyPlan.class));
        Bundle bundle = new Bundle();
        bundle.putString("EventStartTime", Long.toString(BaseActivity.currentItem.start));
        bundle.putString("AlertId", Long.toString(BaseActivity.currentItem.alertId));
        bundle.putString("UpgradeReason",  "alert_expired");
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // grantResults[0] == 0 means PERMISSION_GRANTED. Code 0 resumes the video share
                // after checking the busy flags, code 1 the picture share, and code 2 the
                // download.
                if(grantResults.length > 0 && grantResults[0] == 0){
                    if (isDownloadingEvent || isSharingVideo || isSharingLink) {
                        return;
                    }
                    Analytics.logButtonClick("event_dtls_share_video_b");
                    shareVideoText.setText(AppUtils.getStringOrEmpty(ActivityEventFlow.this, R.string.preparing_file));
                    shareVideoText.setAlpha(1f);
                    new ShareVideoTask(true).execute();
                }
                else {
                    // On denial the share popup and overlay are closed. The explanation dialog is
                    // shown when shouldShowRequestPermissionRationale returns false.
                    sharePopupWindow.dismiss();
                    transparentOverlay.setVisibility(View.GONE);
                    if (!shouldShowRequestPermissionRationale(this.permissions[0])) {
                        showDialog(AppUtils.getStringOrEmpty(this,R.string.activity_event_flow_permissions_required_title_text),
                                AppUtils.getStringOrEmpty(this,R.string.activity_event_flow_storage_permissions_text), 0);
                    }
                }
                break;
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0){
                    Analytics.logButtonClick("event_dtls_share_picture_b");
                    new ActivityEventFlow.SharePictureTask().execute();
                }
                else{
                    sharePopupWindow.dismiss();
                    transparentOverlay.setVisibility(View.GONE);
                    if (!shouldShowRequestPermissionRationale(this.permissions[0])) {
                        showDialog(AppUtils.getStringOrEmpty(this,R.string.activity_event_flow_permissions_required_title_text),
                                AppUtils.getStringOrEmpty(this,R.string.activity_event_flow_storage_permissions_text), 0);
                    }
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0){
                    Analytics.logButtonClick("event_dtls_download_b");
                    new ShareVideoTask(false).execute();
                }
                else{
                    // Downloads start outside the share popup, so a denial here has no popup or
                    // overlay to close.
                    if (!shouldShowRequestPermissionRationale(this.permissions[0])) {
                        showDialog(AppUtils.getStringOrEmpty(this,R.string.activity_event_flow_permissions_required_title_text),
                                AppUtils.getStringOrEmpty(this,R.string.activity_event_flow_storage_permissions_text), 0);
                    }
                }
                break;
        }
    }
    public void showShareOptions(View anchorView) {
        Analytics.logButtonClick("event_dtls_share_b");
        LayoutInflater inflater = LayoutInflater.from(this);
        // The popup is inflated anew on each call, and the share text fields and sharePopupLayout
        // are repointed at it. Tasks started later read their progress views from the newest
        // popup.
        sharePopupLayout = (BubbleLayout) inflater.inflate(R.layout.custom_sharing_popup, null);
        shareLinkText = (TextView) sharePopupLayout.findViewById(R.id.shareLinkText);
        shareLinkText.setTypeface(museoSans100);
        sharePictureText = (TextView) sharePopupLayout.findViewById(R.id.sharePictureText);
        shareVideoText = (TextView) sharePopupLayout.findViewById(R.id.shareVideoText);
        sharePictureText.setTypeface(museoSans100);
        shareVideoText.setTypeface(museoSans100);
        ProgressBar shareVideoProgress = (ProgressBar) sharePopupLayout.findViewById(R.id.shareVideoProgressBar);
        // The share bar's height sets the vertical offset below.
        shareContainer = (LinearLayout) findViewById(R.id.share);
        ImageView mp4File = (ImageView) sharePopupLayout.findViewById(R.id.mp4File);
        sharePopupWindow = BubblePopupHelper.create(this, sharePopupLayout);
        int position[] = new int[2];
        anchorView.getLocationOnScreen(position);
        sharePopupLayout.setArrowDirection(ArrowDirection.BOTTOM);
        int height = shareContainer.getHeight();
        // The popup is raised offset times the share bar's height above the anchor's top, with
        // offset chosen from AccountManager.instance.screenWidthDp. For example, 650 dp and a 40 px bar
        // give offset 5, which is 200 px up. Gravity 0 measures x and y from the screen's
        // top-left.
        int offset = 9;
        if(AccountManager.instance.screenWidthDp >= 720.0F)
            offset = 6;
        else if(AccountManager.instance.screenWidthDp >= 600.0F)
            offset = 5;
        else if(AccountManager.instance.screenWidthDp >= 350.0F)
            offset = 8;
        sharePopupWindow.showAtLocation(anchorView, 0, position[0], position[1] - offset * height);
        // A video share still running from an earlier popup is shown again as preparing, with its
        // spinner in place of the file icon.
        if (isSharingVideo) {
            shareVideoText.setText(AppUtils.getStringOrEmpty(this, R.string.preparing_file));
            shareVideoProgress.setVisibility(View.VISIBLE);
            mp4File.setVisibility(View.GONE);
        } else {
            shareVideoProgress.setVisibility(View.GONE);
            mp4File.setVisibility(View.VISIBLE);
        }
        transparentOverlay.setVisibility(View.VISIBLE);
        sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                // Dismissing the popup leaves the overlay INVISIBLE rather than GONE.
                ActivityEventFlow.this.transparentOverlay.setVisibility(View.INVISIBLE);
            }
        });
    }
    public void shareVideo(View anchorView){
        // Half alpha marks the tap. While another job runs it is restored after 200 ms. Without
        // permission it stays dimmed until a grant in onRequestPermissionsResult sets it back.
        shareVideoText.setAlpha(0.5f);
        if (!AppUtils.hasPermissions(ActivityEventFlow.this, permissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
               ActivityCompat.requestPermissions(ActivityEventFlow.this, permissions, 0);
            }
        }
        else {
            if (isDownloadingEvent || isSharingVideo || isSharingLink) {
                if(handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shareVideoText.setAlpha(1f);
                        }
                    }, 200);
                }
                return;
            }
            Analytics.logButtonClick("event_dtls_share_video_b");
            shareVideoText.setText(AppUtils.getStringOrEmpty(this,R.string.preparing_file));
            shareVideoText.setAlpha(1f);
            new ShareVideoTask(true).execute();
        }
    }
    public void sharePicture(View anchorView){
        // Same pattern as shareVideo, with request code 1 and SharePictureTask as the job.
        sharePictureText.setAlpha(0.5f);
        if (!AppUtils.hasPermissions(ActivityEventFlow.this, permissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(ActivityEventFlow.this, permissions, 1);
            }
        }
        else{
            if (isDownloadingEvent || isSharingVideo || isSharingLink) {
                if(handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sharePictureText.setAlpha(1f);
                        }
                    }, 200);
                }
                return;
            }
            Analytics.logButtonClick("event_dtls_share_picture_b");
            new SharePictureTask().execute();
        }
    }
    public void shareLink(View anchorView){
        // No storage permission is needed for a link. An existing clip is shared at once from its
        // id. Otherwise PrefetchEventTask runs and then ShareLinkTask creates the clip, and
        // isSharingLink stays set until ShareLinkTask finishes.
        shareLinkText.setAlpha(0.5f);
        if (isDownloadingEvent || isSharingVideo || isSharingLink) {
            if(handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareLinkText.setAlpha(1f);
                    }
                }, 200);
            }
            return;
        }
        isSharingLink = true;
        Analytics.logButtonClick("event_dtls_share_link_b");
        Clip2 clip = findClipForEvent();
        if (clip == null) {
            shareLinkText.setText(AppUtils.getStringOrEmpty(this, R.string.creating_link));
            shareLinkText.setAlpha(1f);
            new ActivityEventFlow.PrefetchEventTask().execute();
        } else {
            String link = "http://" + AppConstants.serverHost + "/" + clip.id;
            this.openShareChooser(link);
            isSharingLink = false;
        }
    }
    public void deleteEvent(View view) {
        Analytics.logPopupView("event_dtls_delete_p");
        // The confirmation appears while the "canShowEventPopUp" preference is true or absent.
        // Choice 0 deletes the event by alertId and choice 1 hides the overlay. With the
        // preference false the event is deleted at once.
        if(AccountManager.instance.prefs.getBoolean("canShowEventPopUp",true)) {
            transparentOverlay.setVisibility(View.VISIBLE);
            showDialogWithListener(AppUtils.getStringOrEmpty(this, R.string.delete), AppUtils.getStringOrEmpty(ActivityEventFlow.this, R.string.event_permanently_deleted), 2, new MessageDialog.DismissCallback() {
                @Override
                public void onResult(int whichOne) {
                    if (whichOne == 0) {
                        Analytics.logButtonClick("event_dtls_delete_b");
                        long time = ActivityEventFlow.getCurrentItem().alertId;
                        AppUtils.deleteEvent(ActivityEventFlow.this, time, ActivityEventFlow.getCurrentGroup(),true);
                    }
                    if(whichOne == 1){
                        transparentOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
        else{
            Analytics.logButtonClick("event_dtls_delete_b");
            AppUtils.deleteEvent(ActivityEventFlow.this,BaseActivity.currentItem.alertId,BaseActivity.currentGroup, true);
        }
    }
    /**
     * Linear search of currentGroup.entries for the clip whose alertId equals
     * currentItem.alertId. The first match wins; the result is null when entries is null or
     * nothing matches.
     */
    private static Clip2 findClipForEvent() {
        long alertId = BaseActivity.currentItem.alertId;
        if (BaseActivity.currentGroup.entries != null) {
            for (int i = 0; i < BaseActivity.currentGroup.entries.size(); i++) {
                Clip2 clip = BaseActivity.currentGroup.entries.get(i);
                if (alertId == clip.alertId) {
                    return clip;
                }
            }
        }
        return null;
    }
    /**
     * With isVideo true (video shares and SharePictureTask stills), files go in the sharedvideos
     * folder under the app's files dir. With isVideo false (downloads), they go to DCIM/Camera. An
     * existing sharedvideos folder is emptied by FileUtils.cleanDirectory; otherwise the folder is
     * created. Only the path is returned, and the caller writes the file.
     */
    private File createShareFile(String fileName, boolean isVideo){
        File imagesFolder = null;
        if(isVideo) {
            File filesDir = getFilesDir();
            imagesFolder = new File(filesDir, "sharedvideos");
        }
        else{
            imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()+"/Camera");
        }
        if (imagesFolder.exists() && isVideo) {
            try {
                org.apache.commons.io.FileUtils.cleanDirectory(imagesFolder);
            } catch (IOException e) {
                e.toString();
            }
        }
        else {
            imagesFolder.mkdirs();
        }
        return new File(imagesFolder, fileName);
    }
    private void openShareChooser(String filePath){
        // The link goes out as text through a chooser with request code 3, after the share popup
        // and overlay are closed.
        if(sharePopupWindow != null)
            sharePopupWindow.dismiss();
        if(transparentOverlay.getVisibility() == View.VISIBLE)
            transparentOverlay.setVisibility(View.GONE);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(filePath));
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppUtils.getStringOrEmpty(this, R.string.pelvilor_clip_link));
        shareIntent.setType("text/html");
        Intent shareChoosingIntent = Intent.createChooser(shareIntent, getString(R.string.share));
        startActivityForResult(shareChoosingIntent,3);
    }
    @Override
    public void  onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 means a clip was created, so details are refreshed and spans rebound. Code 2
        // means a clip was edited, and the returned fields are copied into parent, with
        // allowPelvilor defaulting to 1 when absent. Codes 3 and 4 are share choosers; any
        // exception there, including a missing result Intent, is ignored.
        switch(requestCode){
            case(1):{
                if(resultCode == Activity.RESULT_OK) {
                    updateEventInfo();
                    setupClickableSpans();
                }
                break;
            }
            case(2):{
                if(resultCode == Activity.RESULT_OK){
                    if(BaseActivity.currentItem != null && BaseActivity.currentItem.parent != null){
                        BaseActivity.currentItem.parent.allowPelvilor = data.getIntExtra("allowPelvilor",1);
                        BaseActivity.currentItem.parent.categoryId = data.getStringExtra("categoryId");
                        BaseActivity.currentItem.parent.title = data.getStringExtra("title");
                        BaseActivity.currentItem.parent.description = data.getStringExtra("description");
                    }

                    updateEventInfo();
                }
                break;
            }
            case(3):{
                if(resultCode == Activity.RESULT_OK){
                    try {
                        Bundle extras = data.getExtras();
                        Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                        AppUtils.revokeUriAccess(uri);
                    }
                    catch(Exception e){
                    }
                }
                break;
            }
            case(4):{
                if(resultCode == Activity.RESULT_OK){
                    try {
                        Bundle extras = data.getExtras();
                        Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                        AppUtils.revokeUriAccess(uri);
                    }
                    catch(Exception e){
                    }
                }
                break;
            }
        }
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Analytics.logButtonClick("event_dtls_back_b");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation stops a running video, since the video frame moves to a different parent below.
        if(videoView.isPlaying())
            stopPlayback(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            View eventFrame = (View) this.findViewById(R.id.eventFrameRoot);
            // A view can have just one parent, so the frame is detached before addView; adding it
            // while still attached throws IllegalStateException.
            ViewGroup parent = (ViewGroup) eventFrame.getParent();
            if(parent != null)
                parent.removeView(eventFrame);
            // Landscape moves the frame into the window's content view and stretches the event
            // area to match its parent, so the video fills the screen.
            FrameLayout decorView = (FrameLayout)findViewById(android.R.id.content);
            decorView.addView(eventFrame);
            RelativeLayout eventView = (RelativeLayout)findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams eventDisplayParams = (RelativeLayout.LayoutParams)eventView.getLayoutParams();
            eventDisplayParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            eventDisplayParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            eventView.setLayoutParams(eventDisplayParams);
            if(cellThumbnail != null)
                cellThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            eventDetailsBar.setVisibility(View.INVISIBLE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            View eventFrame = (View) this.findViewById(R.id.eventFrameRoot);
            ViewGroup parent = (ViewGroup) eventFrame.getParent();
            if(parent != null)
                parent.removeView(eventFrame);
            RelativeLayout eventView = (RelativeLayout)findViewById(R.id.relativeLayout);
            eventView.addView(eventFrame);
            RelativeLayout.LayoutParams eventDisplayParams = (RelativeLayout.LayoutParams)eventView.getLayoutParams();
            eventDisplayParams.width = width;
            // Portrait sizes the event area to the screen width at a 4:3 ratio: 1080 px wide gives
            // 810 px high.
            eventDisplayParams.height= (int)(width/1.3333334F);
            eventView.setLayoutParams(eventDisplayParams);
            if(cellThumbnail != null)
                cellThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            eventDetailsBar.setVisibility(View.GONE);
        }
        // Refills the labels for the new orientation and rebinds the cell's buttons.
        updateEventInfo();
    }

    /**
     * Sends the clip back to the server with shared and allowPelvilor forced to 0, keeping its
     * other fields. The constructor runs on the caller's thread and removes the clip from the
     * group's entries before the request; the response is not read.
     */
    private final class EditClipTask
            extends AsyncTask<Void, Void, String> {
        private String clipId;
        private String clipTitle;
        private String clipDescription;
        private String clipCategoryId;
        private int clipShared;
        private int clipAllowPelvilor;
        private int clipFavourite;
        private long clipStartTime;
        private long clipEndTime;
        /**
         * Duration is endTime minus startTime in the clip's own units, cast to int; 1_000 and
         * 31_000 give 30_000.
         */
        private int clipDuration;

        @Override
        protected String doInBackground(Void... params) {
            return editClipInBackground();
        }

        /**
         * The server's reply is not used; the local state was already changed by the remove link.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        public EditClipTask(Clip2 selectedClip) {
            this.clipId = selectedClip.id;
            this.clipTitle = selectedClip.title;
            this.clipDescription = selectedClip.description;
            this.clipCategoryId = selectedClip.categoryId;
            this.clipShared = 0;
            this.clipAllowPelvilor = 0;
            this.clipFavourite = selectedClip.favourite;
            this.clipStartTime = selectedClip.startTime;
            this.clipEndTime = selectedClip.endTime;
            this.clipDuration = (int)(this.clipEndTime - this.clipStartTime);
            ActivityEventFlow.getCurrentGroup().entries.remove(selectedClip);
        }

        private String editClipInBackground() {
            String logger = ActivityEventFlow.getCurrentGroup().motionThumbsKey;
            String serial = ActivityEventFlow.getCurrentGroup().deviceId;
            String token = AccountManager.instance.authToken;
            String encodedTitle;
            String encodedDescription;

            try {
                // A null title or description is sent as empty. URLEncoder uses form encoding, so
                // "my clip" becomes "my+clip".
                encodedTitle = URLEncoder.encode(this.clipTitle == null ? "" : this.clipTitle, "UTF-8");
                encodedDescription = URLEncoder.encode(this.clipDescription == null ? "" : this.clipDescription, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            // The auth token is sent both as a query parameter and in the x-token header.
            String url = logger + "/editclip?uid=" + serial + "&id=" + this.clipId + "&title=" + encodedTitle + "&description=" + encodedDescription + "&categoryid=" + this.clipCategoryId + "&shared=" + this.clipShared + "&allowmanything=" + this.clipAllowPelvilor + "&user_favourite=" + this.clipFavourite + "&startt=" + this.clipStartTime + "&endt=" + this.clipEndTime + "&duration=" + this.clipDuration + "&token=" + token;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("x-token", AccountManager.instance.authToken);
            PelvilorHttpClient.getBodyWithHeaders(url, "GET", headers);
            return null;
        }
    }
    private final class SharePictureTask
            extends AsyncTask<Void, Void, String> {
        /**
         * Start time in whole seconds, used both as the file name and in the still address.
         */
        long stillTimestamp;
        File stillFile = null;

        @Override
        protected String doInBackground(Void... params) {
            downloadEventStill();
            return null;
        }

        protected void onPostExecute(String s) {
            // A failed or missing download only clears the busy flag and closes the timer with a
            // cancel lap; the popup stays open.
            if (this.stillFile == null || !this.stillFile.exists()) {
                isDownloadingEvent = false;
                if (downloadTracker != null) {
                    downloadTracker.recordLap("cancel");
                    downloadTracker.finish();
                    downloadTracker = null;
                }
                return;
            }
            // The authority has to match a FileProvider declared for the package, or getUriForFile
            // throws. The content URI lets the receiving app read the private file.
            Uri fileUri = FileProvider.getUriForFile(ActivityEventFlow.this,ActivityEventFlow.this.getApplicationContext().getPackageName() + ".fileprovider", this.stillFile);
            String LOG_TAG = ActivityEventFlow.TAG8;
            StringBuilder stringBuilder = (new StringBuilder("fileUri = "));
            stringBuilder.append(fileUri.toString());

            Intent shareIntent = new Intent("android.intent.action.SEND");
            // The intent gets the stream URI and image/png type, and the chooser uses request code
            // 3, whose result path revokes the URI grant.
            AppUtils.grantUriAccessToIntentApps(fileUri, shareIntent);
            shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
            shareIntent.putExtra("android.intent.extra.SUBJECT", AppUtils.getStringOrEmpty(ActivityEventFlow.this,R.string.pelvilor_picture));
            shareIntent.setType("image/png");
            if(sharePopupWindow != null)
                sharePopupWindow.dismiss();
            if(transparentOverlay.getVisibility() == View.VISIBLE)
                transparentOverlay.setVisibility(View.GONE);
            Intent shareChoosingIntent = Intent.createChooser(shareIntent, getString(R.string.share));
            startActivityForResult(shareChoosingIntent,3);
            isDownloadingEvent = false;
            if (downloadTracker != null) {
                downloadTracker.recordLap("downloaded");
                downloadTracker.recordLap("processed");
                downloadTracker.recordLap("completed");
                downloadTracker.timingEnabled = true;
                downloadTracker.finish();
                downloadTracker = null;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Raising isDownloadingEvent blocks other shares and downloads until onPostExecute
            // lowers it.
            isDownloadingEvent = true;
            if (downloadTracker == null) {
                downloadTracker = new PerformanceTimer(ActivityEventFlow.this);
                downloadTracker.setup("share_event");
                downloadTracker.clockOffset = 0.0D;
                JSONObject report = new JSONObject();
                try {
                    report.put("device", ActivityEventFlow.getCurrentGroup().serial);
                    report.put("event", ActivityEventFlow.getCurrentItem().alertId);
                    report.put("type", "picture");
                } catch (JSONException e) {

                }

                downloadTracker.report = report;
                downloadTracker.start();
            }
        }

        private void downloadEventStill() {
            try {
                String logger = ActivityEventFlow.getCurrentGroup().motionThumbsKey;
                String serial = ActivityEventFlow.getCurrentGroup().deviceId;
                // A start of 1_650_000_123_456 ms gives stillTimestamp 1_650_000_123 and a file
                // named "1650000123.png" in the app's sharedvideos folder, which createShareFile
                // empties first.
                this.stillTimestamp = ActivityEventFlow.getCurrentItem().start / 1000L;
                String stillName = this.stillTimestamp + ".png";
                this.stillFile = ActivityEventFlow.this.createShareFile(stillName, true);
                // stillName is reused for the download address, which ends with the auth token.
                stillName = logger + "/getstill/" + serial + "/" + this.stillTimestamp + "/" + AccountManager.instance.authToken;
                // The file returned by the download replaces the planned one, and onPostExecute
                // checks that one for existence.
                this.stillFile = PelvilorHttpClient.downloadFile(stillName, this.stillFile.getPath());
            } catch (Exception e) {
                String LOG_TAG = ActivityEventFlow.TAG8;
                StringBuilder stringBuilder = (new StringBuilder("Failed to build URL: "));
                stringBuilder.append(e.toString());

            }
        }
    }
    private final class ShareVideoTask
            extends AsyncTask<Void, Void, String> {
        /**
         * Starts true and is set false only by the catch in downloadEventVideo.
         */
        boolean succeeded = true;
        boolean isVideo;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        File sharedFile;
        String sharedFileName = "";
        Long startSeconds;
        ProgressBar downloadProgressBar;
        ProgressBar shareProgressBar;
        LinearLayout downloadContainer;
        ImageView mp4FileView;

        @Override
        protected String doInBackground(Void... params) {
            downloadEventVideo();
            return null;
        }

        /**
         * A successful share opens a chooser with request code 4, but only while the screen is in
         * the foreground; a successful download shows a saved-to-gallery dialog under the same
         * condition. The timers are finished either way.
         */
        protected void onPostExecute(String str) {
            if (this.succeeded) {
                if (isVideo) {
                    this.sharedFileName = ActivityEventFlow.this.getString(R.string.pelvilor_video);
                    Uri fileUri = FileProvider.getUriForFile(ActivityEventFlow.this,ActivityEventFlow.this.getApplicationContext().getPackageName() + ".fileprovider", this.sharedFile);
                    AppUtils.grantUriAccessToIntentApps(fileUri, this.shareIntent);
                    this.shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
                    this.shareIntent.putExtra("android.intent.extra.SUBJECT", this.sharedFileName);
                    if (isForeground) {
                        this.shareProgressBar.setVisibility(View.GONE);
                        this.mp4FileView.setVisibility(View.VISIBLE);
                        shareVideoText.setText(AppUtils.getStringOrEmpty(ActivityEventFlow.this, R.string.share_video));
                        if (sharePopupWindow != null) {
                            sharePopupWindow.dismiss();
                        }
                        if (transparentOverlay.getVisibility() == View.VISIBLE ) {
                            transparentOverlay.setVisibility(View.GONE);
                        }
                        Intent shareChoosingIntent = Intent.createChooser(this.shareIntent, ActivityEventFlow.this.getString(R.string.share));
                        ActivityEventFlow.this.startActivityForResult(shareChoosingIntent, 4);
                    }
                    if (downloadTracker != null) {
                        downloadTracker.recordLap("downloaded");
                        downloadTracker.recordLap("processed");
                        downloadTracker.recordLap("completed");
                        downloadTracker.timingEnabled = true;
                        downloadTracker.finish();
                        downloadTracker = null;
                    }
                } else {
                    this.downloadProgressBar.setVisibility(View.GONE);
                    this.downloadContainer.setVisibility(View.VISIBLE);
                    if (isForeground) {
                        Analytics.logPopupView("event_dtls_download_complete_p");
                        showDialog(ActivityEventFlow.this.getString(R.string.download_completed), ActivityEventFlow.this.getString(R.string.saved_to_gallery_text), 4);
                    }
                    if (videoDownloadTracker != null) {
                        videoDownloadTracker.recordLap("downloaded");
                        videoDownloadTracker.recordLap("processed");
                        videoDownloadTracker.recordLap("completed");
                        videoDownloadTracker.timingEnabled = true;
                        videoDownloadTracker.finish();
                        videoDownloadTracker = null;
                    }
                }
            } else {
                this.downloadProgressBar.setVisibility(View.GONE);
                this.downloadContainer.setVisibility(View.VISIBLE);
                if (isVideo) {
                    this.shareProgressBar.setVisibility(View.GONE);
                    this.mp4FileView.setVisibility(View.VISIBLE);
                    shareVideoText.setText(AppUtils.getStringOrEmpty(ActivityEventFlow.this, R.string.share_video));
                    if (downloadTracker != null) {
                        downloadTracker.recordLap("cancel");
                        downloadTracker.finish();
                        downloadTracker = null;
                    }
                }
                String LOG_TAG = ActivityEventFlow.TAG8;
            }
            // Only the flag this task raised in onPreExecute is lowered.
            if (isVideo) {
                isSharingVideo = false;
            } else {
                isDownloadingEvent = false;
            }
        }

        public ShareVideoTask(boolean isVideo) {
            this.isVideo = isVideo;

            // Download views come from the activity layout and share views from the latest popup.
            // The share views stay null when no popup was ever built.
            this.downloadProgressBar = (ProgressBar) ActivityEventFlow.this.findViewById(R.id.downloadProgressBar);
            this.downloadContainer = (LinearLayout) ActivityEventFlow.this.findViewById(R.id.download);
            if (sharePopupLayout != null) {
                this.shareProgressBar = (ProgressBar) sharePopupLayout.findViewById(R.id.shareVideoProgressBar);
                this.mp4FileView = (ImageView) sharePopupLayout.findViewById(R.id.mp4File);
            }
            String TAG = TAG8;
        }

        protected void onPreExecute() {
            // Shares raise isSharingVideo and start the share timer with type "video". Downloads
            // raise isDownloadingEvent and start the download timer. The matching spinner replaces
            // the file icon or download button.
            if (this.isVideo) {
                isSharingVideo = true;
                if (downloadTracker == null) {
                    downloadTracker = new PerformanceTimer(ActivityEventFlow.this);
                    downloadTracker.setup("share_event");
                    downloadTracker.clockOffset = 0.0D;
                    JSONObject report = new JSONObject();
                    try {
                        report.put("device", ActivityEventFlow.getCurrentGroup().serial);
                        report.put("event", ActivityEventFlow.getCurrentItem().alertId);
                        report.put("type", "video");
                    } catch (JSONException e) {

                    }
                    downloadTracker.report = report;
                    downloadTracker.start();
                }
            }
            else {
                isDownloadingEvent = true;
                if (videoDownloadTracker == null) {
                    videoDownloadTracker = new PerformanceTimer(ActivityEventFlow.this);
                    videoDownloadTracker.setup("download_event");
                    videoDownloadTracker.clockOffset = 0.0D;
                    JSONObject report = new JSONObject();
                    try {
                        report.put("device", ActivityEventFlow.getCurrentGroup().serial);
                        report.put("event", ActivityEventFlow.getCurrentItem().alertId);
                    } catch (JSONException e) {

                    }
                    videoDownloadTracker.report = report;
                    videoDownloadTracker.start();
                }
            }
            if (this.isVideo) {
                this.mp4FileView.setVisibility(View.GONE);
                this.shareProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                this.downloadProgressBar.setVisibility(View.VISIBLE);
                this.downloadContainer.setVisibility(View.GONE);
            }
        }

        private void downloadEventVideo() {
            try {
                this.shareIntent.setType("video/mp4");
                String logger = ActivityEventFlow.getCurrentGroup().motionThumbsKey;
                String serial = ActivityEventFlow.getCurrentGroup().deviceId;
                this.startSeconds = ActivityEventFlow.getCurrentItem().start / 1000L;
                Long endSeconds = ActivityEventFlow.getCurrentItem().end / 1000L;
                long alertID = ActivityEventFlow.getCurrentItem().alertId;
                boolean liveFlag = ActivityEventFlow.getCurrentItem().isLive;
                // The start moves back by AppConstants.threadCount seconds for live events and by
                // bufferCount seconds otherwise. A start of 1_650_000_123_456 ms with a count of 3
                // requests from 1_650_000_120.
                if (liveFlag) {
                    this.startSeconds = this.startSeconds - (long) AppConstants.threadCount;
                } else {
                    this.startSeconds = this.startSeconds - (long) AppConstants.bufferCount;
                }
                int rom = liveFlag ? 1 : 0;
                // buildmp4=1 asks the playlist endpoint for an MP4, which is written to the file
                // below. rom is 1 for live events and 0 otherwise.
                String url = logger + "/alerturl.m3u8?uid=" + serial + "&startt=" + this.startSeconds + "&endt=" + endSeconds + "&rom=" + rom + "&id=" + alertID + "&buildmp4=1";
                String TAG = TAG8;
                String fileName = this.startSeconds + ".mp4";
                // Shares go to the emptied sharedvideos folder in app storage, and downloads go to
                // the public DCIM/Camera folder.
                this.sharedFile = ActivityEventFlow.this.createShareFile(fileName, this.isVideo);
                this.sharedFile = PelvilorHttpClient.downloadFile(url, this.sharedFile.getPath());
                // Let the media scanner pick up the downloaded file
                if (Build.VERSION.SDK_INT >= 19) {
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    Uri contentUri = Uri.fromFile(this.sharedFile);
                    mediaScanIntent.setData(contentUri);
                    ActivityEventFlow.this.sendBroadcast(mediaScanIntent);
                } else {
                    Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                    Intent sendIntent = new Intent("android.intent.action.MEDIA_MOUNTED", uri);
                    ActivityEventFlow.this.sendBroadcast(sendIntent);
                }
            }

            catch (Exception e) {
                // Any failure marks the task unsuccessful, and onPostExecute then restores the
                // download button and, for a share, the share popup views.
                this.succeeded = false;
                String LOG_TAG = ActivityEventFlow.TAG8;
                StringBuilder message = (new StringBuilder("Failed to download event: "));
                message.append(e.toString());
            }
        }
    }
    /**
     * Creates a clip for the event on the server and shares a link to it. title, description and
     * categoryId stay empty, so the request carries empty values for them.
     */
    private final class ShareLinkTask
            extends AsyncTask<Void, Void, String> {
        String clipUrl;
        String description = "";
        String title = "";
        String categoryId = "";
        long endTime;
        long startTime;
        boolean isLive;
        String baseUrl;
        String uid;
        long alertId;
        ProgressBar progressBar;
        ImageView imageView;


        @Override
        protected String doInBackground(Void... params) {
            return this.buildClipUrl();
        }

        protected void onPostExecute(String url) {
            // A clip id in the reply leads to sharing its link and adding a local Clip2 to the
            // group's entries, creating the list when needed. findClipForEvent then finds it, and
            // the next shareLink reuses the link instead of making another clip.
            if(clipUrl !=null) {
                String link = "http://" + AppConstants.serverHost+ "/" + clipUrl;
                ActivityEventFlow.this.openShareChooser(link);
                Clip2 tmpClip = new Clip2(this.clipUrl,this.startTime,this.endTime,null,this.title,this.description,this.categoryId,1,0,0,0,0,0,(int)this.alertId,0,0,0);
                if(ActivityEventFlow.getCurrentGroup().entries == null) {
                    ArrayList<Clip2> entries = new ArrayList<Clip2>();
                    ActivityEventFlow.getCurrentGroup().entries = entries;
                }
                ActivityEventFlow.getCurrentGroup().entries.add(tmpClip);
            }
            // The link spinner and icon are restored and isSharingLink cleared whether or not a
            // clip was created.
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            ActivityEventFlow.this.isSharingLink = false;
        }

        public ShareLinkTask(long endTime, long startTime, boolean isLive, String baseUrl,String uid,long alertId) {
            this.endTime = endTime;
            this.startTime = startTime;
            this.isLive = isLive;
            this.baseUrl = baseUrl;
            this.alertId = alertId;
            this.uid = uid;
        }
        protected void onPreExecute() {
            if (sharePopupLayout != null) {
                progressBar = (ProgressBar) sharePopupLayout.findViewById(R.id.shareLinkProgressBar);
                imageView = (ImageView) sharePopupLayout.findViewById(R.id.shareLink);
            }
        }
        private String buildClipUrl(){
            String authToken = AccountManager.instance.authToken;
            long duration =  this.endTime-this.startTime;
            // Times stay in milliseconds here, so the count is multiplied by 1000 before
            // subtracting; duration is the unadjusted end minus start.
            long epochStart = startTime,epochEnd = endTime;
            if (isLive)
                epochStart -= AppConstants.threadCount * 1000;
            else
                epochStart -= AppConstants.bufferCount * 1000;
            String url = baseUrl + "/createclipfromalertmp4?" + "title=" + title + "&description=" + description + "&categoryId=" + categoryId + "&uid=" + uid + "&shared=1&allowmanything=0&startt=" + epochStart + "&endt=" + epochEnd+ "&duration=" + duration + "&alertid=" + alertId+"&token=" + authToken;
            String LOG_TAG = TAG8;
            try {
                // clipUrl is the "result" field of the JSON reply. A JSONException leaves it null,
                // so onPostExecute shares nothing.
                this.clipUrl = new JSONObject(PelvilorHttpClient.getBody(url, "GET", new String())).getString("result");
            }catch(JSONException e){
                String LOG_TAG1 = TAG8;
                e.toString();
            }
            return null;
        }
    }

    /**
     * Asks the server to prepare the event's MP4 without returning it, then chains ShareLinkTask
     * with the same values. ShareLinkTask runs whether or not this request succeeded.
     */
    private final  class PrefetchEventTask
            extends AsyncTask<Void, Void, String> {
        String baseUrl;
        String uid;
        long alertId;
        long startTime;
        long endTime;
        boolean isLive;
        int romFlag;
        ProgressBar progressBar;
        ImageView imageView;

        @Override
        protected String doInBackground(Void... params) {
            prefetchEventInBackground();
            return null;
        }

        protected void onPostExecute(String s) {
            new ShareLinkTask(endTime,startTime,isLive,baseUrl,uid,alertId).execute();
        }

        /**
         * The views come from the latest popup, and the spinner replaces the link icon until
         * ShareLinkTask restores them.
         */
        protected void onPreExecute() {
            if (sharePopupLayout != null) {
                progressBar = (ProgressBar) sharePopupLayout.findViewById(R.id.shareLinkProgressBar);
                imageView = (ImageView) sharePopupLayout.findViewById(R.id.shareLink);
            }
            isSharingLink = true;
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * The group and event are copied on the UI thread when the task is built, so a later
         * switch does not change which event is prepared or shared.
         */
        public PrefetchEventTask(){
            this.baseUrl = ActivityEventFlow.getCurrentGroup().motionThumbsKey;
            this.uid = ActivityEventFlow.getCurrentGroup().deviceId;
            this.alertId = ActivityEventFlow.getCurrentItem().alertId;
            this.startTime = ActivityEventFlow.getCurrentItem().start;
            this.endTime = ActivityEventFlow.getCurrentItem().end;
            this.isLive = ActivityEventFlow.getCurrentItem().isLive;
            this.romFlag = this.isLive ? 1 : 0;
        }
        private void prefetchEventInBackground(){
            try {
                long epochStart = startTime, epochEnd = endTime;
                if (isLive)
                    epochStart -= AppConstants.threadCount * 1000;
                else
                    epochStart -= AppConstants.bufferCount * 1000;
                // Both ends become whole seconds after the start is moved back. A start of
                // 1_650_000_123_456 ms with a count of 3 becomes 1_650_000_120_456 ms and then
                // 1_650_000_120 s.
                epochStart /= 1000;
                epochEnd /= 1000;
                // dontreturnMP4=1 together with buildmp4=1 asks for the MP4 to be built without
                // sending it back. The token goes in the x-token header, and failures are caught
                // and ignored.
                String url = baseUrl + "/alerturl.m3u8?" + "uid=" + uid + "&startt=" + epochStart + "&endt=" + epochEnd
                        + "&rom=" + romFlag + "&id=" + alertId+ "&buildmp4=1"+"&dontreturnMP4=1";
                String LOG_TAG = TAG8;
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-token", AccountManager.instance.authToken);
                PelvilorHttpClient.getBodyWithHeaders(url, "GET", headers);
            } catch (Exception e) {
                String LOG_TAG2 = TAG8;
                StringBuilder message = (new StringBuilder("Failed to download event: "));
                message.append(e.toString());
            }
        }
    }
}
