/*
 * Shows one clip of the current group at a time in an inflated media cell. The user can swipe to a
 * neighbouring clip, tap to play it, or download, share, submit, edit or remove it. onCreate
 * builds the first cell, and each swipe repeats the same order: reset the player, move the current
 * entry, create a new cell, load its thumbnail, then call onConfigurationChanged, which sizes the
 * frame, refreshes the details and binds the new cell's buttons. Playback checks and file
 * downloads run on a worker thread or in AsyncTasks and return to the UI thread to update views.
 * Three in-progress flags keep a download or share from starting while another runs, and
 * permission and activity results come back by request code.
 */
package com.pelvilor.manythingviewer.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.daasuu.bl.BubbleLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.Classes.PerformanceTimer;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorVideoView;
import com.pelvilor.manythingviewer.PelvilorCustom.VideoProgressController;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPublicClipFlow extends ActivityPelvilorActivity
{
    static final String TAG = ActivityPublicClipFlow.class.getSimpleName();
    VideoProgressController mediaController;
    RelativeLayout flowContainer;
    private RelativeLayout mainLayout;
    private RelativeLayout contentLayout;
    /**
     * True from the start of a swipe until the outgoing cell has been removed after its animation.
     * While it is set, further swipes are ignored, so the container never holds more than two
     * cells.
     */
    boolean transitioning;

    /**
     * Horizontal touch positions within flowContainer, taken at ACTION_DOWN and at each
     * ACTION_MOVE. When they differ by more than 90 pixels, the gesture counts as a swipe.
     */
    float touchStartX;
    float touchCurrentX;
    /**
     * Time of the most recent ACTION_UP. Each delayed hide runnable compares the clock against it,
     * so only the runnable from the last tap hides the controls.
     */
    long lastTouchTime;
    /**
     * Cleared as soon as a swipe threshold is crossed, so one gesture moves at most one clip. The
     * next ACTION_DOWN sets it again.
     */
    boolean touchActive;

    // Details
    private TextView dateLabel;
    private TextView durationLabel;
    private TextView categoryLabel;
    private TextView timeLabel;
    private TextView amLabel;
    private TextView pmLabel;
    /**
     * Points at the details bar of whichever media cell createMediaCell built last.
     * onConfigurationChanged makes it INVISIBLE in landscape and GONE in portrait.
     */
    private RelativeLayout detailsBar = null;

    /**
     * Built only in the portrait branch of onCreate and read by updateDetails. In landscape they
     * stay null, and updateDetails swallows the resulting exception.
     */
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat timeFormat;

    // Media and thumbnail
    ImageView thumbnailView;
    ProgressBar loadingBar;

    // Media and playback
    PelvilorVideoView videoView;
    ImageView pauseButton;
    ImageView replayButton;
    ImageView playIcon;
    /**
     * Set when the play icon starts a load and cleared by resetPlayer. It gates the tap toggling
     * of controls and lets a late HLS check tell that its clip was reset or replaced.
     */
    boolean videoReady;
    private Handler handler;
    /**
     * Set by the pause button and cleared when the play icon resumes. While it is true, taps on
     * the container do not toggle the controls.
     */
    boolean paused;
    boolean controlsVisible;

    /**
     * Times a play request from the tap to the first prepared frame. onPrepared finishes it with a
     * "showframe" lap, and resetPlayer finishes it with a "cancel" lap. Either way it goes back to
     * null, so the next play creates a fresh one.
     */
    PerformanceTimer viewTracker;
    private PerformanceTimer downloadTracker;
    private PerformanceTimer shareTracker;

    /**
     * Holds only WRITE_EXTERNAL_STORAGE. The request code tells the result handler which action
     * asked: 0 for a video share, 1 for a picture share, 2 for a download.
     */
    private String[] storagePermissions;
    private TextView shareVideoLabel;
    private TextView sharePictureLabel;
    private BubbleLayout sharePopupLayout;
    private PopupWindow sharePopup;
    private LinearLayout shareLayout;
    private ImageView infoIcon;
    TextView infoLabel;
    private RelativeLayout shareContainer;
    /**
     * Every download and share entry point checks all three flags and does nothing, or only
     * restores the label alpha, if any is set. PictureShareTask sets downloadInProgress, so a
     * picture share also blocks downloads and video shares.
     */
    private boolean downloadInProgress = false;
    private boolean shareVideoInProgress = false;
    private boolean shareLinkInProgress = false;
    private TextView shareLinkLabel;
    /**
     * Tracks whether the activity is between onResume and onPause. VideoDownloadTask reads it to
     * decide whether to open the chooser or dialog when it finishes.
     */
    private boolean isResumed = false;
    private RelativeLayout overlay;
    private TextView onClipChartLabel;
    private TextView editLabel;
    private TextView removeLabel;
    LinearLayout shareClipButton;

    Typeface museoSans300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_public_clip_flow);

        // A single-entry array, because hasPermissions and requestPermissions both take an array
        // of permission names.
        storagePermissions = new String[1];
        storagePermissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        AccountManager.instance.pageLimit = 60;

        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header),this);
        headerBar.setCenterTextVisibility(View.VISIBLE);

        // In landscape the status bar and both background layouts go black, so the full-screen
        // video sits on black.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyStatusBarColor(getResources().getString(R.color.black));
        }

        contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setBackgroundColor(0xFF000000);
            mainLayout.setBackgroundColor(0xFF000000);
            headerBar.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.clips));
        }

        // Same view as contentLayout, since both use R.id.relativeLayout. It holds the media
        // cells, starting with one for the current entry. loadThumbnail must run after
        // createMediaCell because it writes into the thumbnailView field that createMediaCell just
        // set.
        flowContainer = (RelativeLayout) findViewById(R.id.relativeLayout);
        flowContainer.addView(createMediaCell());
        loadThumbnail();

        // Binds the details and action views only in portrait. In landscape these fields stay
        // null, which is why later code checks categoryLabel for null and wraps other uses in try
        // blocks.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            // Fonts
            final Typeface museoSans100 = Typeface.createFromAsset(getAssets(),
                    "fonts/MuseoSans100/MuseoSans100.otf");
            museoSans300 = Typeface.createFromAsset(getAssets(),
                    "fonts/MuseoSans300/MuseoSans300.otf");
            final Typeface museoSans500 = Typeface.createFromAsset(getAssets(),
                    "fonts/MuseoSans500/MuseoSans500.otf");


            headerBar.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.clips));
            overlay=(RelativeLayout)findViewById(R.id.transparentOverlay);
            overlay.setVisibility(View.GONE);
            dateLabel = (TextView) findViewById(R.id.date);
            durationLabel = (TextView) findViewById(R.id.duration);
            timeLabel = (TextView) findViewById(R.id.time);
            categoryLabel = (TextView) findViewById(R.id.category);
            amLabel = (TextView) findViewById(R.id.am);
            pmLabel = (TextView) findViewById(R.id.pm);
            shareContainer=(RelativeLayout)findViewById(R.id.relativeLayout4);
            shareClipButton=(LinearLayout) findViewById(R.id.shareClipButton);

            TextView durationText = (TextView) findViewById(R.id.durationText);
            TextView categoryText = (TextView) findViewById(R.id.categoryText);
            TextView submitPublicClip = (TextView) findViewById(R.id.submitPublicClipText);
            submitPublicClip.setTypeface(museoSans300);
            ProgressBar downloadProgressBar=(ProgressBar)findViewById(R.id.downloadProgressBar);
            onClipChartLabel=(TextView)findViewById(R.id.onClipChartText);
            editLabel=(TextView)findViewById(R.id.editText);
            removeLabel=(TextView)findViewById(R.id.removeText);
            infoIcon=(ImageView)findViewById(R.id.infoIcon);
            // For installer accounts, the time, duration and category labels use the dark grey
            // colour resource instead of the layout colour.
            if(AppUtils.isAccountInstaller())
            {
                timeLabel.setTextColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
                durationLabel.setTextColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
                categoryLabel.setTextColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
            }
            AppUtils.expandTouchArea(infoIcon.getRootView(), infoIcon, 40 );

            headerBar.centerText.setTypeface(museoSans500);
            dateLabel.setTypeface(museoSans300);
            durationLabel.setTypeface(museoSans300);
            categoryLabel.setTypeface(museoSans300);
            timeLabel.setTypeface(museoSans100);
            amLabel.setTypeface(museoSans100);
            pmLabel.setTypeface(museoSans100);
            durationText.setTypeface(museoSans300);
            categoryText.setTypeface(museoSans300);
            onClipChartLabel.setTypeface(museoSans300);
            editLabel.setTypeface(museoSans300);
            removeLabel.setTypeface(museoSans300);

            downloadProgressBar.setVisibility(View.GONE);

            // The overlay is shown together with the info and share popups. Tapping it hides only
            // the overlay; the popups are handled by the bubble helper.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(overlay.getVisibility()==View.VISIBLE){
                        overlay.setVisibility(View.GONE);
                    }
                }
            });

            // Each tap inflates a new bubble and shows it centred on the screen, then shows the
            // overlay behind it.
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                BubbleLayout bubbleLayout = (BubbleLayout) LayoutInflater.from(ActivityPublicClipFlow.this)
                        .inflate(R.layout.custom_information_sharing_popup, null);
                PopupWindow infoPopup = com.daasuu.bl.BubblePopupHelper.create(ActivityPublicClipFlow.this, bubbleLayout);
                infoLabel=(TextView)bubbleLayout.findViewById(R.id.infoText);
                infoLabel.setTypeface(museoSans300);
                infoPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                overlay.setVisibility(View.VISIBLE);
                }
            });

            AppUtils.underlineText(editLabel);
            AppUtils.underlineText(removeLabel);

            shareClipButton.setMinimumWidth(shareContainer.getWidth());

            // The clickable span covers the whole edit text. The LinkMovementMethod set just after
            // is what lets a TextView span receive the click.
            SpannableString spannableEdit = new SpannableString(editLabel.getText());
            spannableEdit.setSpan((new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Analytics.logButtonClick("clip_details_edit_b");

                    // Copies the current clip's fields into extras for the creation screen.
                    // Request code 1 makes onActivityResult write the returned title, description,
                    // category and allowPelvilor back into the entry.
                    String logger = BaseActivity.getCurrentGroup().motionThumbsKey;
                    final String uid = BaseActivity.getCurrentGroup().deviceId;
                    final String clipId = BaseActivity.getCurrentEntry().id;
                    final long startt = BaseActivity.getCurrentEntry().startTime;
                    final long endt = BaseActivity.getCurrentEntry().endTime;
                    final int allowPelvilor = BaseActivity.getCurrentEntry().allowPelvilor;
                    final int shared = BaseActivity.getCurrentEntry().shared;
                    String title = BaseActivity.getCurrentEntry().title;
                    // A missing title, or one stored as the text "null", is sent as an empty string.
                    if(title == null || title.equals("null"))
                    {
                        title="";
                    }

                    String description = BaseActivity.getCurrentEntry().description;
                    final String categoryId = BaseActivity.getCurrentEntry().categoryId;
                    final int userFavourite = BaseActivity.getCurrentEntry().favourite;
                    // The still image URL is built from the clip id, with the same pattern
                    // PictureShareTask uses to download the picture.
                    final String stillUrl = "https://clipcdn.example/clips/" + BaseActivity.getCurrentEntry().id + "/splash.jpg";

                    Intent intent = new Intent(ActivityPublicClipFlow.this, ActivityPublicClipCreation.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("logger", logger);
                    intent.putExtra("clipId", clipId);
                    intent.putExtra("startt", startt);
                    intent.putExtra("endt", endt);
                    intent.putExtra("stillUrl", stillUrl);
                    intent.putExtra("allowPelvilor", allowPelvilor);
                    intent.putExtra("shared", shared);
                    intent.putExtra("title", title);
                    intent.putExtra("description", description);
                    intent.putExtra("categoryId", categoryId);
                    intent.putExtra("favourite", userFavourite);

                    startActivityForResult(intent, 1);

                    overridePendingTransition(R.anim.slide_bottom_to_top,R.anim.stay);
                }
            }), 0, editLabel.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            editLabel.setText(spannableEdit);
            editLabel.setMovementMethod(LinkMovementMethod.getInstance());

            // Remove sends the clip back with shared and allowPelvilor set to 0, then shows the
            // submit button again. The ClipEditTask constructor also takes the entry out of the
            // group's list, so afterwards indexOf(currentEntry) is -1 and both swipe conditions
            // fail until another entry is current.
            SpannableString spannableRemove = new SpannableString(removeLabel.getText());
            spannableRemove.setSpan((new ClickableSpan(){
                @Override
                public void onClick(View widget) {
                    Analytics.logButtonClick("clip_details_remove_b");

                    // The task copies the clip's fields in its constructor, so it sends the title,
                    // description and category as they are at this moment, with both flags forced
                    // to 0.
                    ClipEditTask task = new ClipEditTask(getCurrentEntry());
                    task.execute();

                    getCurrentEntry().allowPelvilor=0;
                    getCurrentEntry().shared=0;

                    shareClipButton.setVisibility(View.VISIBLE);

                    onClipChartLabel.setVisibility(View.GONE);
                    editLabel.setVisibility(View.GONE);
                    removeLabel.setVisibility(View.GONE);
                }
            }),0,removeLabel.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            removeLabel.setText(spannableRemove);
            removeLabel.setMovementMethod(LinkMovementMethod.getInstance());

            // Created only in portrait. The share methods check it for null before posting their
            // 200 ms alpha restores.
            handler = new Handler();

            TimeZone timeZone = TimeZone.getDefault();
            dayFormat = new SimpleDateFormat("EEEE, MMM d");
            // The format follows the device's 24-hour setting. Both formats end in an am/pm
            // marker, which highlightAmPm cuts off and shows through the separate am and pm labels
            // instead.
            if (DateFormat.is24HourFormat(this)) {
                timeFormat = new SimpleDateFormat("HH:mm:ss aa");
            } else {
                timeFormat = new SimpleDateFormat("h:mm:ss aa");
            }
            dayFormat.setTimeZone(timeZone);
            timeFormat.setTimeZone(timeZone);
        }

        // categoryLabel is null when the screen started in landscape, so the lookup only runs in
        // portrait.
        if(categoryLabel!=null)
        {
            updateCategoryLabel();
        }

        flowContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                // getAction is read without masking, so only single-pointer DOWN, MOVE and UP
                // codes match the cases below.
                final int eAction = event.getAction();

                switch(eAction) {

                    case MotionEvent.ACTION_DOWN:
                        touchActive = true;
                        touchStartX = event.getX();
                        break;

                    // Swipe to the neighbouring clip
                    case MotionEvent.ACTION_MOVE:
                        if(!touchActive) {
                            break;
                        }
                        touchCurrentX = event.getX();
                        // A rightward drag moves to the next entry in the list. For example, DOWN
                        // at x=100 and MOVE at x=200 gives 100 > 90, so the entry at index+1
                        // becomes current, but only if the current entry is in the list and is not
                        // the last one.
                        if (touchCurrentX - touchStartX > 90 && currentGroup.entries.indexOf(currentEntry) >= 0 && indexOfCurrentEntry() < (getCurrentGroup().entries.size()-1)) {
                            // Swipes do nothing in landscape, but touchActive is still cleared
                            // below, so the gesture ends anyway.
                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                if (!transitioning) {
                                    transitioning = true;
                                // Stops the outgoing clip and clears videoReady before the fields
                                // are repointed, so a pending HLS check for the old clip is
                                // dropped.
                                resetPlayer(false);
                                    int oldEventIndex = currentGroup.entries.indexOf(currentEntry);
                                    int newEventIndex = oldEventIndex + 1;
                                    // The current entry has to change before createMediaCell and
                                    // loadThumbnail run, because the thumbnail URL and the details
                                    // are read from it.
                                    currentEntry = currentGroup.entries.get(newEventIndex);

                                    // Animate the new event in
                                    final View oldView = flowContainer.getChildAt(0);
                                    // createMediaCell repoints videoView, thumbnailView, the buttons and
                                    // mediaController at the new cell. From here on every player
                                    // field refers to the incoming clip, and the old cell is only
                                    // animated out.
                                    View newView = createMediaCell();
                                    loadThumbnail();
                                    // Called here, not only on rotation, to size the frame for the
                                    // current orientation, bind the new cell's replay, pause and
                                    // play buttons, and refresh the details for the new entry.
                                    onConfigurationChanged(getResources().getConfiguration());
                                    flowContainer.addView(newView);

                                    // Going forward, the old cell slides out to the right while
                                    // the new one slides in from the left. The backward branch
                                    // uses the mirrored pair.
                                    int outAnimId = R.anim.slide_out_right;
                                    int inAnimId = R.anim.slide_in_left;

                                    Animation outAnim = AnimationUtils.loadAnimation(ActivityPublicClipFlow.this, outAnimId);
                                    final Animation inAnim = AnimationUtils.loadAnimation(ActivityPublicClipFlow.this, inAnimId);

                                    inAnim.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            // The old view is removed in a posted runnable, after
                                            // the animation callback has returned. transitioning
                                            // is cleared only then, so no new swipe starts while
                                            // both cells are still in the container.
                                            flowContainer.postDelayed(new Runnable() {
                                                public void run() {
                                                    flowContainer.removeView(oldView);
                                                    transitioning = false;
                                                }
                                            }, 1);
                                        }
                                    });

                                    oldView.startAnimation(outAnim);
                                    newView.startAnimation(inAnim);
                                    updateDetails();
                                }
                            }
                            touchActive = false;

                        } else if (touchStartX - touchCurrentX > 90 && currentGroup.entries.indexOf(currentEntry) >= 0 && indexOfCurrentEntry() != 0) {

                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                if (!transitioning) {
                                    transitioning = true;
                                    resetPlayer(false);

                                    int oldEventIndex = currentGroup.entries.indexOf(currentEntry);
                                    int newEventIndex = oldEventIndex - 1;
                                    currentEntry = currentGroup.entries.get(newEventIndex);

                                    // Animate the new event in
                                    final View oldView = flowContainer.getChildAt(0);
                                    View newView = createMediaCell();
                                    loadThumbnail();
                                    onConfigurationChanged(getResources().getConfiguration());
                                    flowContainer.addView(newView);

                                    int outAnimId = R.anim.slide_out_left;
                                    int inAnimId = R.anim.slide_in_right;

                                    Animation outAnim = AnimationUtils.loadAnimation(ActivityPublicClipFlow.this, outAnimId);
                                    final Animation inAnim = AnimationUtils.loadAnimation(ActivityPublicClipFlow.this, inAnimId);

                                    inAnim.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            flowContainer.postDelayed(new Runnable() {
                                                public void run() {
                                                    flowContainer.removeView(oldView);
                                                    transitioning = false;
                                                }
                                            }, 1);
                                        }
                                    });

                                    oldView.startAnimation(outAnim);
                                    newView.startAnimation(inAnim);
                                    updateDetails();
                                }
                            }
                            touchActive = false;
                        }

                        break;

                    // Toggle the playback controls on tap
                    case MotionEvent.ACTION_UP:
                        lastTouchTime = System.currentTimeMillis();

                        try {
                            // Tapping toggles the pause and replay buttons and the progress
                            // controller, but only when a clip is loaded and not paused. The try
                            // catches the null views of a cell that has not been bound yet.
                            if (!paused && videoReady&&!controlsVisible) {
                                pauseButton.setVisibility(View.VISIBLE);
                                replayButton.setVisibility(View.VISIBLE);
                                mediaController.show();
                                controlsVisible = true;
                            } else if(!paused && videoReady && controlsVisible){
                                pauseButton.setVisibility(View.GONE);
                                replayButton.setVisibility(View.GONE);
                                mediaController.hide();
                                controlsVisible=false;
                            }
                        } catch (Exception e) {
                        }

                        // Hide the controls again after three seconds without touches
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                long currentTime = System.currentTimeMillis();
                                // Worked example: a tap at 0 ms and another at 2000 ms. The first
                                // runnable fires at 3000 ms, sees 1000 ms since the last tap and
                                // does nothing. The second fires at 5000 ms, sees 3000 ms and
                                // hides the buttons.
                                if (currentTime - lastTouchTime >= 3000) {
                                    try {
                                        pauseButton.setVisibility(View.GONE);
                                        replayButton.setVisibility(View.GONE);
                                        // The seek controller is hidden only while the video
                                        // plays, so it stays on screen when playback has stopped
                                        // or ended.
                                        if (videoView.isPlaying()) {
                                            mediaController.hide();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }, 3000);

                        break;
                }
                // Returning true consumes every event, including DOWN. Without that, the container
                // would not receive the MOVE and UP events the swipe and tap logic need.
                return true;
            }
        });

        // The first call sizes the frame and binds the first cell's playback buttons. It must come
        // after createMediaCell, because it reads videoView and detailsBar.
        onConfigurationChanged(getResources().getConfiguration());
    }

    public void makePublicClip(View v)
    {
        // Unlike the edit link, this passes the title unchanged, even when it is null, and adds
        // clipCreated as false. It also uses request code 1, so the result is handled the same
        // way.
        Analytics.logButtonClick("clip_details_submit_clip_b");

        String logger = BaseActivity.currentGroup.motionThumbsKey;
        final String uid = BaseActivity.currentGroup.deviceId;
        final String clipId = BaseActivity.currentEntry.id;
        final long startt = BaseActivity.currentEntry.startTime;
        final long endt = BaseActivity.currentEntry.endTime;
        final int allowPelvilor = BaseActivity.currentEntry.allowPelvilor;
        final int shared = BaseActivity.currentEntry.shared;
        final String title = BaseActivity.currentEntry.title;
        final String description = BaseActivity.currentEntry.description;
        final String categoryId = BaseActivity.currentEntry.categoryId;
        final int userFavourite = BaseActivity.currentEntry.favourite;
        // Uses the same still URL pattern as the edit link and PictureShareTask.
        final String stillUrl = "https://clipcdn.example/clips/" + BaseActivity.currentEntry.id + "/splash.jpg";

        Intent intent = new Intent(ActivityPublicClipFlow.this, ActivityPublicClipCreation.class);
        intent.putExtra("uid", uid);
        intent.putExtra("logger", logger);
        intent.putExtra("clipId", clipId);
        intent.putExtra("startt", startt);
        intent.putExtra("endt", endt);
        intent.putExtra("stillUrl", stillUrl);
        intent.putExtra("allowPelvilor", allowPelvilor);
        intent.putExtra("shared", shared);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("favourite", userFavourite);
        intent.putExtra("clipCreated", false);

        startActivityForResult(intent, 1);

        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.stay);
    }

    final View createMediaCell() {
        // The cell is inflated without a parent; the caller adds it to flowContainer. Every field
        // set here is overwritten on the next call, so after a swipe they all refer to the
        // incoming cell.
        View v= getLayoutInflater().inflate(R.layout.layout_pelvilor_media_cell, null);

        videoView = (PelvilorVideoView) v.findViewById(R.id.videoView1);
        playIcon = (ImageView) v.findViewById(R.id.imageView2);
        thumbnailView = (ImageView) v.findViewById(R.id.imageView1);
        loadingBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        pauseButton = (ImageView) v.findViewById(R.id.pause);
        replayButton = (ImageView) v.findViewById(R.id.replayinbox);
        detailsBar = (RelativeLayout) v.findViewById(R.id.eventDetailsBar);

        // Each cell gets its own controller bound to its own seek bar. The controller gets the
        // video view only when the play icon starts a load.
        mediaController = new VideoProgressController((SeekBar) v.findViewById(R.id.media_controller_seek_bar));

        // A new cell starts with only the thumbnail visible. The play icon keeps its layout
        // visibility until resetPlayer or a play tap changes it.
        videoView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Thumbnail URL: motionThumbsKey + "/getalertthumb/" + deviceId + "/" + the alert id of the
     * event the clip was made from. Any exception is swallowed, leaving the cell without an image.
     */
    final void loadThumbnail() {
        try {
            // Load first frame
            String thumbUrl = currentGroup.motionThumbsKey + "/getalertthumb/" +
                    currentGroup.deviceId + "/" +
                    (long) currentEntry.alertId;

            // The target view is taken into a local here, so the image goes to the cell that was
            // current when the load started, even if a swipe moves the field on first.
            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
            ImageView targetView = thumbnailView;
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            // Both an empty URI and a failed download show the nocamera drawable, so a cell never
            // stays blank.
            options.showImageForEmptyUri(R.drawable.nocamera);
            options.showImageOnFail(R.drawable.nocamera);
            // The provider's request headers go to the downloader as its extra, and the image is
            // cached in memory and on disk for revisits.
            options.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
            options.delayBeforeLoading(0);
            options.cacheInMemory(true);
            options.cacheOnDisk(true);

            imageLoader.displayImage(thumbUrl, targetView, options.build(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The placeholder is set as soon as loading begins, so a reused cell does not
                    // show the previous clip's frame while the new one downloads.
                    thumbnailView.setImageResource(R.drawable.nocamera);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // On cancellation only the loading bar is hidden; the thumbnail keeps whatever
                    // image it already had.
                    loadingBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
        }
    }

    // Shows the time without its am/pm suffix and highlights the matching label
    private void highlightAmPm(String s) {
        char[] array = new char[s.length()];
        // end starts at the last index and moves to the last 'a'/'A' or 'p'/'P' found. For
        // example, "3:05:09 PM" finds 'P' at index 8, so copyOfRange(0, 8) gives "3:05:09 " and
        // the pm label is highlighted. If neither letter appears, the final character is dropped.
        int end=s.length()-1;
        for(int i = 0;i<s.length();i++){
            // The matching label gets the highlight colour, which depends on the installer flag,
            // and the other label gets the light colour.
            if(s.charAt(i)=='a'||s.charAt(i)=='A'){
                end=i;
                pmLabel.setTextColor(Color.parseColor("#F0EFEF"));
                if(AppUtils.isAccountInstaller()) {
                    amLabel.setTextColor(Color.parseColor("#424143"));
                }
                else {
                    amLabel.setTextColor(Color.parseColor("#FFAA99"));
                }
            }
            if(s.charAt(i)=='p'||s.charAt(i)=='P'){
                end=i;
                amLabel.setTextColor(Color.parseColor("#F0EFEF"));
                if(AppUtils.isAccountInstaller()) {
                    pmLabel.setTextColor(Color.parseColor("#424143"));
                }
                else {
                    pmLabel.setTextColor(Color.parseColor("#FFAA99"));
                }
            }
            array[i] = s.charAt(i);
        }
        char[] newString;
        newString=Arrays.copyOfRange(array, 0, end);
        timeLabel.setText(String.valueOf(newString));
    }

    public void downloadVideo(View v)
    {
        // Without the storage permission, this only asks for it, with request code 2, on API 23
        // and above; the download starts from the permission result. With the permission granted
        // and no other action running, it starts a non-sharing VideoDownloadTask.
        if(!AppUtils.hasPermissions(this, storagePermissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, storagePermissions, 2);
            }
        }
        else if(!downloadInProgress && !shareVideoInProgress && !shareLinkInProgress){
            Analytics.logButtonClick("clip_details_download_b");
            new VideoDownloadTask(false).execute();
        }
    }

    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        Analytics.logPageView("clip_dtls_v");
        AppUtils.updateStreamTitle("event_screen_opened", getRecorder(), true);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Leaving the screen resets the player, so playback never continues behind another
        // activity and any open view tracker is cancelled.
        isResumed = false;
        resetPlayer(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The busy flags are checked again, because another action may have started
                    // while the permission dialog was open.
                    if(!downloadInProgress && !shareVideoInProgress && !shareLinkInProgress){
                        Analytics.logButtonClick("clip_details_share_video_b");
                        shareVideoLabel.setText(AppUtils.getStringOrEmpty(this,R.string.preparing_file));
                        shareVideoLabel.setAlpha(1.0f);
                        new VideoDownloadTask(true).execute();
                    }
                } else {
                    // A share request can only come from inside the share popup, so sharePopup was
                    // set by showShareOptions before this runs.
                    sharePopup.dismiss();
                    overlay.setVisibility(View.GONE);
                    showDialog(AppUtils.getStringOrEmpty(this, R.string.activity_event_flow_permissions_required_title_text),
                            AppUtils.getStringOrEmpty(this, R.string.activity_event_flow_storage_permissions_text), 0);
                }
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.logButtonClick("clip_details_share_picture_b");
                    sharePictureLabel.setAlpha(0.5f);
                    new PictureShareTask().execute();
                } else {
                    sharePopup.dismiss();
                    overlay.setVisibility(View.GONE);
                    showDialog(AppUtils.getStringOrEmpty(this, R.string.activity_event_flow_permissions_required_title_text),
                            AppUtils.getStringOrEmpty(this, R.string.activity_event_flow_storage_permissions_text), 0);
                }
                break;
            case 2:
                // If denied, explain only when the user chose not to be asked again
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.logButtonClick("event_dtls_download_b");
                    new VideoDownloadTask(false).execute();
                } else {
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again.
                    boolean dontAskAgain = !shouldShowRequestPermissionRationale(storagePermissions[0]);
                    if(dontAskAgain) {
                        showDialog(AppUtils.getStringOrEmpty(this, R.string.activity_event_flow_permissions_required_title_text),
                                AppUtils.getStringOrEmpty(this, R.string.activity_event_flow_storage_permissions_text), 0);
                    }
                }
                break;
        }
    }

    public void showShareOptions(View v)
    {
        Analytics.logButtonClick("clip_details_share_b");

        // A new bubble is inflated on each call. The three share label fields are repointed at it,
        // and shareVideo, sharePicture and the download task update those fields.
        sharePopupLayout = (BubbleLayout) LayoutInflater.from(this)
                .inflate(R.layout.custom_sharing_popup, null);
        shareLinkLabel = (TextView) sharePopupLayout.findViewById(R.id.shareLinkText);
        sharePictureLabel = (TextView) sharePopupLayout.findViewById(R.id.sharePictureText);
        shareVideoLabel = (TextView) sharePopupLayout.findViewById(R.id.shareVideoText);
        shareLinkLabel.setTypeface(museoSans300);
        sharePictureLabel.setTypeface(museoSans300);
        shareVideoLabel.setTypeface(museoSans300);
        ProgressBar shareVideoProgressBar = (ProgressBar) sharePopupLayout.findViewById(R.id.shareVideoProgressBar);
        shareLayout=(LinearLayout) findViewById(R.id.share);
        ImageView mp4File = (ImageView)sharePopupLayout.findViewById(R.id.mp4File);

        sharePopup = com.daasuu.bl.BubblePopupHelper.create(this, sharePopupLayout);
        int[] clickLocation = new int[2];
        v.getLocationOnScreen(clickLocation);
        // Arrow at the bottom of the bubble
        sharePopupLayout.setArrowDirection(com.daasuu.bl.ArrowDirection.BOTTOM);

        // The popup is placed six share-row heights above the tap. For example, a row height of
        // 100 px and a tap at y=1500 gives y=900, with x unchanged.
        int height1 = shareLayout.getHeight();
        int spaceBelow = height1 * 6;
        int clickLocationX = clickLocation[0];
        int clickLocationY = clickLocation[1] - spaceBelow;

        sharePopup.showAtLocation(v, 0, clickLocationX, clickLocationY);

        // If a video share is still running when the popup reopens, the new bubble shows the
        // spinner and the "preparing" text instead of the file icon.
        if(shareVideoInProgress) {
            shareVideoLabel.setText(AppUtils.getStringOrEmpty(this,R.string.preparing_file));
            shareVideoProgressBar.setVisibility(View.VISIBLE);
            mp4File.setVisibility(View.GONE);
        }
        else {
            shareVideoProgressBar.setVisibility(View.GONE);
            mp4File.setVisibility(View.VISIBLE);
        }

        overlay.setVisibility(View.VISIBLE);
    }

    public void shareVideo(View v)
    {
        // The label dims at once as press feedback. It goes back to full alpha either when the
        // share starts or 200 ms later if another action is busy.
        shareVideoLabel.setAlpha(0.5f);
        if (!AppUtils.hasPermissions(this, storagePermissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Request code 0 sends a grant on to the video share branch of
                // onRequestPermissionsResult, which repeats the busy check and starts the task.
                android.support.v4.app.ActivityCompat.requestPermissions(this, storagePermissions, 0);
            }
        } else {
            if (!downloadInProgress && !shareVideoInProgress && !shareLinkInProgress) {
                Analytics.logButtonClick("clip_details_share_video_b");
                shareVideoLabel.setText(AppUtils.getStringOrEmpty(this,R.string.preparing_file));
                shareVideoLabel.setAlpha(1.0f);
                new VideoDownloadTask(true).execute();
            }
            else if(handler!=null){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareVideoLabel.setAlpha(1.0f);
                    }
                },200);
            }
        }
    }

    public void sharePicture(View v)
    {
        sharePictureLabel.setAlpha(0.5f);
        if (!AppUtils.hasPermissions(this, storagePermissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Request code 1 sends a grant on to the picture share branch. On success the
                // label stays dimmed, because only the busy path restores it.
                android.support.v4.app.ActivityCompat.requestPermissions(this, storagePermissions, 1);
            }
        } else {
            if(!downloadInProgress && !shareVideoInProgress && !shareLinkInProgress) {
                Analytics.logButtonClick("clip_details_share_picture_b");
                new PictureShareTask().execute();
            }
            else if(handler!=null){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sharePictureLabel.setAlpha(1.0f);
                    }
                },200);
            }
        }
    }

    public void shareLink(View v)
    {
        shareLinkLabel.setAlpha(0.5f);
        if (!downloadInProgress && !shareVideoInProgress && !shareLinkInProgress) {
            Analytics.logButtonClick("clip_details_share_link_b");
            shareLinkInProgress=true;
            String host = "http://" + AppConstants.serverHost + "/";
            String clipId = BaseActivity.currentEntry.id;
            String uri = host + clipId;

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The URL string is passed through Html.fromHtml, so the text extra is a Spanned
            // rather than a plain String.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(uri));
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringOrEmpty(this, R.string.pelvilor_clip_link));
            sharingIntent.setType("text/html");

            if(sharePopup!=null){
                sharePopup.dismiss();
            }
            if(overlay.getVisibility()==View.VISIBLE){
                overlay.setVisibility(View.GONE);
            }
            // Request code 4 has no case in onActivityResult, so the result is ignored.
            startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share)),4);
            shareLinkInProgress=false;
        }
        else if(handler!=null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareLinkLabel.setAlpha(1.0f);
                }
            },200);
        }
    }

    /**
     * Code 1 applies the edits returned by the creation screen. If allowPelvilor is missing, it
     * defaults to 1. Codes 2 and 3 revoke the URI access granted when a video or picture share
     * started. A null result there throws and is ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        String categoryId;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    categoryId = result.getStringExtra("categoryId");
                    // Each entry that does not match writes "none", and the matching entry writes
                    // its name and stops the loop. For example, with categories [a, b, c] and id
                    // "B", "none" is written for a, then b's name is written. With no match the
                    // label ends as "none"; with an empty array it is left unchanged.
                    for (int i = 0; i < AccountManager.instance.categories.length(); i++) {
                        try {
                            JSONObject object = AccountManager.instance.categories.getJSONObject(i);
                            if (object.getString("id").equalsIgnoreCase(categoryId)) {
                                String name = object.getString("name");
                                String logoUrl = name;
                                String categoryLogoUrl = logoUrl;
                                categoryLabel.setText(categoryLogoUrl);
                                break;
                            }
                            categoryLabel.setText(AppUtils.getStringOrEmpty(this, R.string.none));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // If the returned intent has no allowPelvilor extra, the default of 1 marks
                    // the clip as submitted; the visibility swap below assumes that.
                    BaseActivity.currentEntry.categoryId = categoryId;
                    BaseActivity.currentEntry.allowPelvilor = result.getIntExtra("allowPelvilor", 1);
                    BaseActivity.currentEntry.description = result.getStringExtra("description");
                    BaseActivity.currentEntry.title = result.getStringExtra("title");

                    shareClipButton.setVisibility(View.GONE);

                    onClipChartLabel.setVisibility(View.VISIBLE);
                    editLabel.setVisibility(View.VISIBLE);
                    removeLabel.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // Video share finished
                try{
                    // Revokes the read access that VideoDownloadTask granted to the chooser's
                    // target apps for the FileProvider URI.
                    AppUtils.revokeUriAccess((android.net.Uri) result.getExtras().get(Intent.EXTRA_STREAM));
                }
                catch(Exception ignored){}
                break;
            case 3:
                // Picture share finished
                try{
                    AppUtils.revokeUriAccess((android.net.Uri) result.getExtras().get(Intent.EXTRA_STREAM));
                }
                catch(Exception ignored){}
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same lookup as onActivityResult: matching is case-insensitive on "id" and the label
     * shows "name". A JSONException on one entry is printed and the loop moves on to the next.
     */
    private void updateCategoryLabel() {
        String categoryId = BaseActivity.currentEntry.categoryId;
        int i;
        for (i = 0; i < AccountManager.instance.categories.length(); i++) {
            try {
                JSONObject object = AccountManager.instance.categories.getJSONObject(i);
                if (object.getString("id").equalsIgnoreCase(categoryId)) {
                    String name = object.getString("name");
                    String logoUrl = name;
                    String categoryLogoUrl = logoUrl;
                    categoryLabel.setText(categoryLogoUrl);
                    break;
                }
                categoryLabel.setText(AppUtils.getStringOrEmpty(this, R.string.none));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares go to the private "sharedvideos" folder under getFilesDir, and downloads go to
     * DCIM/Camera on shared storage. For example, a share of clip "abc" writes
     * filesDir/sharedvideos/abc.mp4.
     */
    private File getShareFile(String filename, boolean internal) {
        File appSandboxDir = null;
        if (internal)
        {
            File container = getFilesDir();
            appSandboxDir = new File(container, "sharedvideos");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            appSandboxDir = new File(dir.toString() + "/Camera");
        }
        // Clean cached files
        if(appSandboxDir.exists() && internal)
        {
            try {
                org.apache.commons.io.FileUtils.cleanDirectory(appSandboxDir);
            } catch (IOException e) {
            }
        }
        else
        {
            appSandboxDir.mkdirs();
        }
        return new File(appSandboxDir, filename);
    }

    /**
     * Shows either the submit button or the edit and remove links depending on allowPelvilor,
     * then fills the date, time, duration and category. Views bound only in portrait are null when
     * the screen started in landscape, and the resulting exception is swallowed, so the method
     * then does nothing.
     */
    final void updateDetails() {
        try {
            // allowPelvilor 0 shows the submit button and info icon. Any other value shows the
            // chart label and the edit and remove links.
            if(BaseActivity.currentEntry.allowPelvilor==0) {
                shareClipButton.setVisibility(View.VISIBLE);
                infoIcon.setVisibility(View.VISIBLE);

                onClipChartLabel.setVisibility(View.GONE);
                editLabel.setVisibility(View.GONE);
                removeLabel.setVisibility(View.GONE);
            }
            else{
                shareClipButton.setVisibility(View.GONE);
                infoIcon.setVisibility(View.GONE);

                onClipChartLabel.setVisibility(View.VISIBLE);
                editLabel.setVisibility(View.VISIBLE);
                removeLabel.setVisibility(View.VISIBLE);
            }
            // startTime is used as epoch milliseconds, both for Date and for DateUtils.isToday.
            Date startDate = new Date(BaseActivity.currentEntry.startTime);
            Date startTime = new Date(BaseActivity.currentEntry.startTime);
            String dateStr = dayFormat.format(startDate);
            String timeStr = timeFormat.format(startTime);
            highlightAmPm(timeStr);
            // Yesterday is checked before today, so a start time falls into one of yesterday,
            // today or a formatted day such as "Tuesday, Mar 5".
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            if (yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                dateLabel.setText(AppUtils.getStringOrEmpty(this, R.string.yesterday));
            } else if (DateUtils.isToday(BaseActivity.currentEntry.startTime)) {
                dateLabel.setText(AppUtils.getStringOrEmpty(this, R.string.today));
            } else {
                dateLabel.setText(dateStr);
            }
            // The duration is shown in whole seconds, rounded down. For example, start 1000 and
            // end 16500 give 15500 / 1000 = 15, shown as "15s".
            durationLabel.setText(Long.toString((BaseActivity.currentEntry.endTime - BaseActivity.currentEntry.startTime) / 1000) + "s");
            // The raw category id is shown first; the lookup below overwrites it. It is only left
            // in place when the categories array is empty.
            categoryLabel.setText(BaseActivity.currentEntry.categoryId);
            durationLabel.setText(Long.toString((BaseActivity.currentEntry.endTime - BaseActivity.currentEntry.startTime) / 1000) + "s");

            String categoryId = BaseActivity.currentEntry.categoryId;
            int i;
            for (i = 0; i < AccountManager.instance.categories.length(); i++) {
                // Unlike updateCategoryLabel, a JSONException here ends the whole method through
                // the outer catch.
                JSONObject object = AccountManager.instance.categories.getJSONObject(i);
                if (object.getString("id").equalsIgnoreCase(categoryId)) {
                    String name = object.getString("name");
                    String logoUrl = name;
                    String categoryLogoUrl = logoUrl;
                    categoryLabel.setText(categoryLogoUrl);
                    break;
                }
                categoryLabel.setText(AppUtils.getStringOrEmpty(this, R.string.none));
            }
        }
        catch (Exception e){
        }
    }

    private void resetPlayer(final boolean showReplay) {
        // The view changes go through runOnUiThread, because this is also called from MediaPlayer
        // callbacks. It runs them at once when already on the UI thread and posts them otherwise.
        // showReplay chooses the replay icon after a clip finishes and the play icon otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    thumbnailView.setVisibility(View.VISIBLE);
                    playIcon.setImageResource(showReplay ? R.drawable.replayiconshadow : R.drawable.playiconshadow);
                    playIcon.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    replayButton.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    mediaController.show();
                } catch (Exception e) {
                }
            }
        });

        try {
            // Clearing the URI before stopping releases the old source. Both calls are wrapped
            // because videoView can belong to a cell whose player never started.
            videoView.setVideoURI(null);
            videoView.stopPlayback();
        } catch (Exception e) {
        }
        // Clearing this makes any HLS check still on its way back return without starting
        // playback.
        videoReady = false;

        if (viewTracker != null) {
            viewTracker.recordLap("cancel");
            viewTracker.finish();
            viewTracker = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.logButtonClick("clip_details_back_b");
    }

    /**
     * Called directly from onCreate and after each swipe, not only on rotation. It needs videoView
     * and detailsBar to be set by createMediaCell first, and it rebinds the player buttons each time
     * because a swipe creates new ones.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // If this runs while a clip plays, for example after a rotation, the player resets so it
        // restarts cleanly at the new size.
        super.onConfigurationChanged(newConfig);
        // If video is playing, reset everything on rotate.
        if (videoView.isPlaying()) {
            resetPlayer(false);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the frame root is moved from its parent to the window's content
            // FrameLayout, so it draws above the header and details at full screen.
            View frameRoot = findViewById(R.id.eventFrameRoot);
            ViewGroup vg = (ViewGroup) frameRoot.getParent();
            if(vg!=null) {
                vg.removeView(frameRoot);
            }
            FrameLayout container = (FrameLayout) findViewById(android.R.id.content);
            container.addView(frameRoot);

            RelativeLayout frame = (RelativeLayout) findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams frameparams = (RelativeLayout.LayoutParams) frame.getLayoutParams();

            frameparams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            frameparams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            frame.setLayoutParams(frameparams);
            if(thumbnailView!=null) {
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            detailsBar.setVisibility(View.INVISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the frame root goes back into the relativeLayout container, undoing the
            // landscape move.
            View frameRoot = findViewById(R.id.eventFrameRoot);

            ViewGroup vg = (ViewGroup) frameRoot.getParent();
            if(vg!=null) {
                vg.removeView(frameRoot);
            }

            RelativeLayout frameContainer = (RelativeLayout) findViewById(R.id.relativeLayout);
            frameContainer.addView(frameRoot);

            RelativeLayout frame = (RelativeLayout) findViewById(R.id.relativeLayout);
            RelativeLayout.LayoutParams frameparams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            // The frame is sized 4:3 to the screen width. For example, 1080 px wide gives a height
            // of 1080 / 1.3333334 = 810 px.
            frameparams.width = screenWidth;
            frameparams.height = (int) (screenWidth / 1.3333334f);
            frame.setLayoutParams(frameparams);

            if(thumbnailView!=null) {
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            detailsBar.setVisibility(View.GONE);
        }

        // Refreshes the details for the current entry every time, including after a swipe, when
        // the entry has just changed.
        updateDetails();

        // These listeners are bound to the buttons of the cell created last. Rebinding on every
        // call is what wires up a new cell after a swipe.
        try {
            mediaController.resetProgress();

            replayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.logButtonClick("event_dtls_replay_b");
                    DebugLog.trace();
                    pauseButton.setVisibility(View.GONE);
                    replayButton.setVisibility(View.GONE);
                    // Replay restarts from the start without going back through the play icon, so
                    // videoReady and the tracker stay as they are.
                    videoView.seekTo(0);
                    videoView.start();
                }
            });
            pauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.logButtonClick("event_dtls_pause_b");
                    DebugLog.trace();
                    paused = true;
                    videoView.pause();
                    pauseButton.setVisibility(View.GONE);
                    replayButton.setVisibility(View.GONE);
                    playIcon.setImageResource(R.drawable.playiconshadow);
                    playIcon.setVisibility(View.VISIBLE);
                }
            });
            playIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.logButtonClick("event_dtls_play_b");
                    DebugLog.trace();
                    // A paused clip resumes in place. Otherwise the tap starts a new load of the
                    // current clip.
                    if (paused) {
                        videoView.start();
                        playIcon.setVisibility(View.GONE);
                        mediaController.hide();
                        paused = false;
                    } else {
                        // Set before the background check starts, so a resetPlayer that arrives in
                        // between clears it and the check's result is dropped.
                        videoReady = true;
                        try {
                            Analytics.logButtonClick("event_dtls_play_b");
                            mediaController.videoView = videoView;
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    // The thumbnail and spinner stay until the first frame is
                                    // ready, then both hide and the tracker records the time to
                                    // first frame.
                                    thumbnailView.setVisibility(View.GONE);
                                    loadingBar.setVisibility(View.GONE);
                                    mediaController.hide();

                                    if (viewTracker != null) {
                                        viewTracker.recordLap("showframe");
                                        viewTracker.timingEnabled = true;
                                        viewTracker.finish();
                                        viewTracker = null;
                                    }
                                }
                            });
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    resetPlayer(true);
                                }
                            });
                            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not also call the completion listener and show the
                                    // replay icon.
                                    resetPlayer(false);
                                    return true;
                                }
                            });

                            playIcon.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.VISIBLE);

                            // Prefer the HLS stream when it exists, else fall back to the mp4
                            final PelvilorVideoView targetView = videoView;
                            Thread checkRegular = new Thread() {
                                public void run() {
                                    String clipUrl = "https://clipcdn.example/clips/" + BaseActivity.getCurrentEntry().id + "/clip.m3u8";
                                    // The status request is a network call, so it runs on a worker
                                    // thread. Only a 200 status chooses the HLS playlist; any
                                    // other result falls back to the mp4 URL.
                                    final int statusCode = PelvilorHttpClient.getStatusCode(clipUrl, "GET");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!videoReady || videoView != targetView) {
                                                return;
                                            }
                                            if (statusCode == 200) {
                                                videoView.setVideoURI(Uri.parse("https://clipcdn.example/clips/" + BaseActivity.getCurrentEntry().id + "/clip.m3u8"));
                                            } else {
                                                videoView.setVideoURI(Uri.parse("https://clipcdn.example/clips/" + BaseActivity.getCurrentEntry().id + "/clip.mp4"));
                                            }

                                            videoView.start();
                                        }
                                    });
                                }
                            };
                            checkRegular.start();
                        } catch (Exception e) {
                        }

                        // Set up performance tracker
                        if (viewTracker == null) {
                            viewTracker = new PerformanceTimer(ActivityPublicClipFlow.this);
                            viewTracker.setup("view_clip");
                            viewTracker.clockOffset = 0.0;

                            // Attach extra data
                            JSONObject report = new JSONObject();
                            try {
                                report.put("device", getCurrentGroup().deviceId);
                                report.put("event", getCurrentEntry().id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            viewTracker.report = report;
                            viewTracker.start();
                        }
                    }
                }
            });
            mediaController.show();
        } catch (Exception e) {
        }
    }

    /**
     * Downloads the clip's mp4. When share is true, the file goes to private storage and is
     * offered through the chooser; otherwise it goes to the gallery and a completion dialog
     * appears. The busy flag for its mode is set in onPreExecute and cleared at the end of
     * onPostExecute.
     */
    private final class VideoDownloadTask extends AsyncTask {
        File videoFile;
        /**
         * Built when the task is created, given its type in the background step and its extras in
         * onPostExecute.
         */
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String videoUrl;
        String videoTitle = getString(R.string.pelvilor_video);
        boolean success = true;
        boolean share;

        ProgressBar downloadBar;
        LinearLayout downloadButton;
        ProgressBar shareBar;
        ImageView shareIcon;

        /**
         * Runs on the UI thread. The share spinner and icon are looked up only if the share popup
         * has been inflated; downloads started without it leave them null.
         */
        public VideoDownloadTask(boolean share) {
            this.share = share;

            // UI references
            downloadBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
            downloadButton = (LinearLayout) findViewById(R.id.download);

            if (sharePopupLayout != null) {
                shareBar = (ProgressBar) sharePopupLayout.findViewById(R.id.shareVideoProgressBar);
                shareIcon = (ImageView) sharePopupLayout.findViewById(R.id.mp4File);
            }
        }

        @Override
        protected void onPreExecute() {
            if (share) {
                // Setting the flag in onPreExecute, on the UI thread before the background step,
                // closes the gap in which a second tap could pass the busy check.
                shareVideoInProgress = true;
                // shareTracker is shared with PictureShareTask and is created only when null, so
                // an unfinished share keeps timing under its first report.
                if (shareTracker == null) {
                    shareTracker = new PerformanceTimer(ActivityPublicClipFlow.this);
                    shareTracker.setup("share_clip");
                    shareTracker.clockOffset = 0.0;

                    // Attach extra data
                    JSONObject report = new JSONObject();
                    try {
                        report.put("device", getCurrentGroup().deviceId);
                        report.put("clip", getCurrentEntry().id);
                        report.put("type", "video");
                    } catch (JSONException e) {
                    }
                    shareTracker.report = report;
                    shareTracker.start();
                }
            } else {
                downloadInProgress = true;
                if (downloadTracker == null) {
                    downloadTracker = new PerformanceTimer(ActivityPublicClipFlow.this);
                    downloadTracker.setup("download_clip");
                    downloadTracker.clockOffset = 0.0;

                    // Attach extra data
                    JSONObject report = new JSONObject();
                    try {
                        report.put("device", getCurrentGroup().deviceId);
                        report.put("clip", getCurrentEntry().id);
                    } catch (JSONException e) {
                    }
                    downloadTracker.report = report;
                    downloadTracker.start();
                }
            }

            if (share) {
                shareIcon.setVisibility(View.GONE);
                shareBar.setVisibility(View.VISIBLE);
            } else {
                downloadBar.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadClip();
        }

        private String downloadClip() {
            try {
                shareIntent.setType("video/mp4");

                String uid = BaseActivity.getCurrentGroup().deviceId;
                String clipId = BaseActivity.getCurrentEntry().id;

                videoUrl = "https://clipcdn.example/clips/" + clipId + "/clip.mp4";
                // getShareFile picks the private folder for shares and the gallery folder for
                // downloads. downloadFile returns the file it wrote, which replaces the planned
                // path.
                videoFile = getShareFile(clipId + ".mp4", share);

                videoFile = PelvilorHttpClient.downloadFile(videoUrl, videoFile.getPath());
                // Let the media scanner pick up the new file
                if (Build.VERSION.SDK_INT >= 19) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(videoFile.getPath());
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            } catch (Exception e) {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (success) {
                if (share) {
                    // The authority is the package name plus ".fileprovider". Read access is
                    // granted to the apps that can handle the intent, and the chooser's request
                    // code 2 makes onActivityResult revoke it afterwards.
                    Uri photoURI = FileProvider.getUriForFile(ActivityPublicClipFlow.this, getApplicationContext().getPackageName() + ".fileprovider", videoFile);
                    AppUtils.grantUriAccessToIntentApps(photoURI, shareIntent);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                    // The chooser opens only while the screen is in front. Otherwise the file is
                    // kept but never offered, and the tracker is still finished as completed.
                    if (isResumed) {
                        shareBar.setVisibility(View.GONE);
                        shareIcon.setVisibility(View.VISIBLE);
                        shareVideoLabel.setText(AppUtils.getStringOrEmpty(ActivityPublicClipFlow.this,R.string.share));
                        if(sharePopup!=null)
                            sharePopup.dismiss();
                        if (overlay.getVisibility() == View.VISIBLE) {
                            overlay.setVisibility(View.GONE);
                        }
                        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share));
                        startActivityForResult(chooser, 2);
                    }
                    if (shareTracker != null) {
                        shareTracker.recordLap("downloaded");
                        shareTracker.recordLap("processed");
                        shareTracker.recordLap("completed");
                        shareTracker.timingEnabled = true;
                        shareTracker.finish();
                        shareTracker = null;
                    }
                }
                else {
                    downloadBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);

                    if(isResumed) {
                        // Dialog id 4 marks the download-complete message; it is shown only while
                        // the screen is resumed.
                        showDialog(getString(R.string.download_completed),
                                getString(R.string.saved_to_gallery_text),
                                4);
                    }
                    if (downloadTracker != null) {
                        downloadTracker.recordLap("downloaded");
                        downloadTracker.recordLap("processed");
                        downloadTracker.recordLap("completed");
                        downloadTracker.timingEnabled = true;
                        downloadTracker.finish();
                        downloadTracker = null;
                    }
                }
            } else {
                // On failure both modes restore the download button. Share mode also resets the
                // bubble's spinner, icon and label, and records a "cancel" lap.
                downloadBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                if (share) {
                    shareBar.setVisibility(View.GONE);
                    shareIcon.setVisibility(View.VISIBLE);
                    shareVideoLabel.setText(AppUtils.getStringOrEmpty(ActivityPublicClipFlow.this,R.string.share));
                    if (shareTracker != null) {
                        shareTracker.recordLap("cancel");
                        shareTracker.finish();
                        shareTracker = null;
                    }
                }
            }

            isResumed = true;
            if (share) {
                shareVideoInProgress = false;
            } else {
                downloadInProgress = false;
            }
        }
    }

    /**
     * Downloads the clip's still image into the external cache and shares it through the
     * FileProvider, as VideoDownloadTask does. It sets downloadInProgress, so it also blocks
     * downloads and video shares.
     */
    private final class PictureShareTask extends AsyncTask {
        File pictureFile;
        String clipId;
        String cachePath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the download flag rather than a share flag, so the three busy checks in the
            // share and download methods see it.
            downloadInProgress=true;
            // Start performance tracker
            if (shareTracker == null) {
                shareTracker = new PerformanceTimer(ActivityPublicClipFlow.this);
                shareTracker.setup("share_clip");
                shareTracker.clockOffset = 0.0;

                // Attach extra data
                JSONObject report = new JSONObject();
                try {
                    report.put("device", getCurrentGroup().deviceId);
                    report.put("clip", getCurrentEntry().id);
                    report.put("type", "picture");
                } catch (JSONException e) {
                }
                shareTracker.report = report;
                shareTracker.start();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadPicture();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null file means the background download failed. The flag is released and the share
            // tracker is cancelled without opening the chooser.
            if (pictureFile == null) {
                downloadInProgress=false;
                if (shareTracker != null) {
                    shareTracker.recordLap("cancel");
                    shareTracker.finish();
                    shareTracker = null;
                }
                return;
            }
            Uri fileUri = FileProvider.getUriForFile(ActivityPublicClipFlow.this, getApplicationContext().getPackageName() + ".fileprovider", pictureFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            AppUtils.grantUriAccessToIntentApps(fileUri, shareIntent);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pelvilor_picture));
            shareIntent.setType("image/png");
            if(sharePopup!=null)
                sharePopup.dismiss();
            if(overlay.getVisibility()==View.VISIBLE){
                overlay.setVisibility(View.GONE);
            }
            Intent chooser = Intent.createChooser(shareIntent,getString(R.string.share));
            // Request code 3 makes onActivityResult revoke the URI access granted above once the
            // chooser returns.
            startActivityForResult(chooser,3);
            downloadInProgress=false;
            if(shareTracker!=null) {
                shareTracker.recordLap("downloaded");
                shareTracker.recordLap("processed");
                shareTracker.recordLap("completed");
                shareTracker.timingEnabled = true;
                shareTracker.finish();
                shareTracker = null;
            }
        }

        private String downloadPicture() {
            try {
                clipId = BaseActivity.getCurrentEntry().id;
                String urlStr;

                urlStr = "https://clipcdn.example/clips/" + clipId + "/splash.jpg";
                // The still is saved into the external cache. For example, clip "abc" gives
                // <externalCacheDir>/SharedClip abc.png without the space; its own exceptions are
                // swallowed and leave pictureFile null.
                cachePath = getApplicationContext().getExternalCacheDir() + "/SharedClip" + clipId + ".png";
                pictureFile = PelvilorHttpClient.downloadFile(urlStr,cachePath);
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Sends the clip's stored fields back to the server with shared and the submit flag both set
     * to 0. The response is not read.
     */
    final class ClipEditTask extends AsyncTask
    {
        private String title;
        private String description;
        private String categoryId;
        private int shared;
        private int allowPelvilor;
        private int favourite;
        private long startTime;
        private long endTime;
        private String clipId;
        private int duration;

        public ClipEditTask(Clip2 clip)
        {
            clipId = clip.id;
            title = clip.title;
            description = clip.description;
            categoryId = clip.categoryId;
            // Both flags are forced to 0 whatever the clip held, because this task is only used to
            // withdraw a submitted clip.
            shared = 0;
            allowPelvilor = 0;
            favourite = clip.favourite;
            startTime = clip.startTime;
            endTime = clip.endTime;
            // The duration is taken in the same units as the start and end times and cast to int.
            // For example, 1000 to 16500 gives 15500.
            duration=(int)(endTime-startTime);
            // Runs in the constructor on the UI thread, so the entry leaves the group's list
            // before the request is even sent.
            getCurrentGroup().entries.remove(clip);
        }

        @Override
        protected Object doInBackground(Object[] params) { return editClip(); }

        @Override
        protected void onPostExecute(Object result)
        {
            // editClip only ever returns null, so the cast to String always succeeds.
            super.onPostExecute((String) result);
        }

        private String editClip() {
            String logger = getCurrentGroup().motionThumbsKey;
            String uid = getCurrentGroup().deviceId;
            String token = AccountManager.instance.authToken;

            String urlParams = "";
            String detailsUrl = "";

            String titleEncoded;
            String descriptionEncoded;
            try {
                // A null title or description is sent as an empty parameter. UTF-8 encoding keeps
                // spaces and '&' from breaking the query string.
                titleEncoded = URLEncoder.encode(title == null ? "" : title, "UTF-8");
                descriptionEncoded = URLEncoder.encode(description == null ? "" : description, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            // For example:
            // uid=d1&id=abc&title=My+clip&description=&categoryid=7&shared=0&allowmanything=0&user_favourite=1&startt=1000&endt=16500&duration=15500&token=t.
            urlParams = "uid=" + uid +
                    "&id=" + clipId +
                    "&title=" + titleEncoded +
                    "&description=" + descriptionEncoded +
                    "&categoryid=" + categoryId +
                    "&shared=" + shared +
                    "&allowmanything=" + allowPelvilor +
                    "&user_favourite=" + favourite +
                    "&startt=" + startTime +
                    "&endt=" + endTime +
                    "&duration=" + duration +
                    "&token=" + token;

            // The request goes to the group's motionThumbsKey base plus "/editclip" as a GET with
            // all values in the query.
            detailsUrl = logger + "/editclip?" + urlParams;

            HashMap<String,String> headers = new HashMap<String, String>();
            // The auth token is sent both as the query's token parameter and as the x-token
            // header.
            headers.put("x-token",AccountManager.instance.authToken);
            PelvilorHttpClient.getBodyWithHeaders(detailsUrl,"GET",headers);
            return null;
        }
    }

}
