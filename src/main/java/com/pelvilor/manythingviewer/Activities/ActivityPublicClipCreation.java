/*
 * Collects a title, a description and a category for a recorded clip and sends them to the server.
 * It either creates a new clip from an alert or edits an existing one, chosen by whether the
 * launching intent carries a clipId. onCreate reads the intent extras into fields, builds one
 * tappable button per account category plus a trailing add button, and wires the header's Done
 * text to start the create or edit background task. In submit mode a SendAlertTask starts at once,
 * and when it completes it sets the volatile ready flag that CreateClipTask polls before sending
 * its own request. Category taps record the choice in shared fields that the tasks read when they
 * build their request URLs, and on success the task puts the chosen values into the result intent
 * and finishes the activity.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Clip2;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPublicClipCreation extends ActivityPelvilorActivity {
    static final String LOG_TAG = ActivityPublicClipCreation.class.getSimpleName();
    /**
     * View id of the category button picked last, or -1 before any tap. Together with
     * categorySelected it separates a second tap on the same button, which clears the choice, from
     * a tap on a different button.
     */
    int selectedViewId = -1;
    boolean categorySelected = false;
    /**
     * Server id of the chosen category, sent as the category parameter by both tasks. A cleared
     * choice sets it to an empty string, and createClip replaces it with the server's id when a
     * new category is created.
     */
    String selectedCategoryId;
    /**
     * Number of category buttons, which is the account category count plus one. The last button's
     * view id equals this count, and that button is the add button.
     */
    int categoryCount;
    private String uid;
    private String baseUrl;
    private String stillUrl;
    /**
     * In edit mode this comes from the extras and names the clip to edit. In submit mode it stays
     * null until createClip reads the new id from the server, and CreateClipTask.onPostExecute
     * uses that to decide whether the clip was made.
     */
    private String clipId;
    private boolean fromRom;
    /**
     * Only read from the extras in submit mode. It is sent in the alert and create requests and is
     * narrowed to int for the Clip2 built after a successful submit.
     */
    private long alertId;
    private String title;
    private String description;
    private String categoryId;
    private long startTime;
    private long endTime;
    private int favourite;
    //0 for submit, 1 for edit
    private int mode;
    /**
     * Set on the UI thread by SendAlertTask.onPostExecute and read from CreateClipTask's
     * background thread, so it is volatile and the polling loop sees the change. In edit mode no
     * task sets it.
     */
    private volatile boolean ready = false;
    private int allowPelvilor;
    private int shared;

    LinearLayout categoryContainer;
    HorizontalScrollView categoryScrollView;
    /**
     * True while the add button is the current choice. createClip then first creates the category
     * typed in editNewCategory and uses that category's id for the clip.
     */
    boolean newCategorySelected = false;
    EditText editClipTitle;
    RelativeLayout suggestCategoryLayout;
    View divider;

    private HeaderBar header;
    private RelativeLayout mainRelativeLayout;
    private RelativeLayout relativeLayout;
    private TextView selectCategoryText;
    private EditText editNewCategory;
    private EditText editClipDescription;
    private ScrollView scrollView;
    private ImageView eventImage;
    private ImageView infoIcon;
    private RelativeLayout transparentOverlay;
    /**
     * Lets the info icon toggle between opening a popup with the overlay and hiding the overlay
     * again.
     */
    private boolean infoPopupShown = false;
    Typeface typeface;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Typeface muse0100 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
        Typeface museo300 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
        Typeface museo500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
        // The fonts are loaded first because setup uses them throughout. When
        // enforcePortraitIfRequired returns true, every step after super.onCreate is skipped, so
        // no view is bound and no task starts in that call.
        boolean done =enforcePortraitIfRequired();

        super.onCreate(savedInstanceState);
        if(!done) {
            // requestWindowFeature has to come before setContentView, because Android throws if a
            // window feature is requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_public_clip_creation);

            header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
            header.setCenterTextVisibility(View.VISIBLE);
            if (header.centerText != null) {
                header.centerText.setTypeface(muse0100);
            }
            header.setLeftText(AppUtils.getStringOrEmpty(this, R.string.cancel));
            header.setRightText(AppUtils.getStringOrEmpty(this, R.string.done));
            header.setLeftVisibility(View.GONE);
            header.setRightImageVisibility(View.GONE);
            header.setRightTextVisibility(View.VISIBLE);

            header.listener = new HeaderBar.HeaderClickListener() {
                @Override
                public void onRightClick() {
                    // Each tap starts one task chosen by mode. In submit mode the tap is first
                    // reported to the recorder's metadata queue and to analytics.
                    if (mode == 0) {
                        String TAG = LOG_TAG;
                        MetadataQueue.EventFactory eventFactory1 = getRecorder().eventFactory;
                        JSONObject doneEvent = MetadataQueue.EventFactory.uiEvent("share_screen_send_button");
                        getRecorder().addEvent(doneEvent, true);
                        Analytics.logButtonClick("submit_clip_done_b");
                        new CreateClipTask().execute();
                    }
                    if (mode == 1) {
                        String TAG = LOG_TAG;
                        Analytics.logButtonClick("submit_clip_done_b");
                        new EditClipTask().execute();
                    }
                }
            };


            relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
            scrollView = (ScrollView) findViewById(R.id.scrollView);
            mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
            selectCategoryText = (TextView) findViewById(R.id.selectCategoryText);
            categoryContainer = (LinearLayout) findViewById(R.id.categoryContainer);
            categoryScrollView = (HorizontalScrollView) findViewById(R.id.categoryScrollView);
            editClipTitle = (EditText) findViewById(R.id.editClipTitle);
            editClipDescription = (EditText) findViewById(R.id.editClipDescription);
            suggestCategoryLayout = (RelativeLayout) findViewById(R.id.suggestCategoryLayout);
            divider = findViewById(R.id.divider3);
            editNewCategory = (EditText) findViewById(R.id.editTextNewCategory);
            infoIcon = (ImageView) findViewById(R.id.infoIcon);
            transparentOverlay = (RelativeLayout) findViewById(R.id.transparentOverlay);
            // The overlay and the new-category row start hidden. The info icon shows the overlay,
            // and only the add button shows the row.
            transparentOverlay.setVisibility(View.GONE);

            suggestCategoryLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

            // All three fields are single-line with the keyboard action set to Done, so Enter
            // closes input instead of adding a line. Turning horizontal scrolling back off lets
            // long text wrap, and setMaxLines(5) raises the description's limit above the one line
            // that setSingleLine set.
            editNewCategory.setSingleLine(true);
            editNewCategory.setHorizontallyScrolling(false);
            editNewCategory.setImeOptions(EditorInfo.IME_ACTION_DONE);

            editClipTitle.setSingleLine(true);
            editClipTitle.setHorizontallyScrolling(false);
            editClipTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);

            editClipDescription.setSingleLine(true);
            editClipDescription.setHorizontallyScrolling(false);
            editClipDescription.setMaxLines(5);
            editClipDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);

            TextView centerText = header.centerText;
            eventImage = (ImageView) findViewById(R.id.eventImage);
            centerText.setTypeface(museo500);

            selectCategoryText.setTypeface(museo300);

            // extras is used without a null check, so the activity must be started with extras.
            // Whether the clipId key is present is all that picks edit mode.
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("clipId")) {
                mode = 1;   //edit mode
                Analytics.logPageView("edit_clip_v");
                // Edit mode takes the clip's saved values from the extras, shows its still image,
                // and builds the category buttons before preselecting one.
                uid = extras.getString("uid");
                baseUrl = extras.getString("logger");
                clipId = extras.getString("clipId");
                startTime = extras.getLong("startt");
                endTime = extras.getLong("endt");
                stillUrl = extras.getString("stillUrl");
                allowPelvilor = extras.getInt("allowPelvilor");
                shared = extras.getInt("shared");
                title = extras.getString("title");
                description = extras.getString("description");
                categoryId = extras.getString("categoryId");
                favourite = extras.getInt("favourite");
                ImageLoaderProvider.getImageLoader().displayImage(stillUrl, eventImage);
                // populateCategories posts through runOnUiThread. Because onCreate already runs on
                // the UI thread, Android runs the Runnable immediately, so the buttons exist
                // before the preselect loop below reads them by index.
                populateCategories();

                setUpInfoPopup();

                // The header reads Submit only when the caller says the clip was not created yet.
                // It reads Edit otherwise, including when the key is absent.
                if (extras.containsKey("clipCreated") && !extras.getBoolean("clipCreated")) {
                    centerText.setText(R.string.submit_clip);
                } else {
                    centerText.setText(R.string.edit_clip);
                }


                // A null or empty saved title leaves the field as it is, while the description is
                // always written.
                if(title != null && !title.isEmpty())
                editClipTitle.setText(title);
                editClipDescription.setText(description);


                JSONArray categories = AccountManager.instance.categories;
                // Preselects the saved category by clicking the button at the same index as the
                // matching category, so the normal click logic sets every selection field. The
                // return leaves onCreate at the first match. For example, with categories [a, b,
                // c] and categoryId b, child 1 (view id 2) is clicked.
                for (int i = 0; i < categories.length() + 1; i++) {
                    try {
                        if (categories.getJSONObject(i).getString("id").equals(categoryId)) {
                            RelativeLayout button = (RelativeLayout) categoryContainer.getChildAt(i);
                            button.performClick();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // No category matched, so the add button is clicked, which sets
                // newCategorySelected. The new-category row that this click revealed is then
                // hidden again.
                RelativeLayout button = (RelativeLayout) categoryContainer.getChildAt(categoryCount - 1);
                button.performClick();
                suggestCategoryLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                // Submit mode reads the alert window and its source from the extras. SendAlertTask
                // starts right away, so its request is usually done before the user taps Done, and
                // CreateClipTask waits until it finishes.
                mode = 0;   //submit mode
                Analytics.logPageView("submit_clip_v");

                stillUrl = extras.getString("stillUrl");
                baseUrl = extras.getString("logger");
                uid = extras.getString("uid");
                alertId = extras.getLong("alertId");
                startTime = extras.getLong("startt");
                endTime = extras.getLong("endt");
                fromRom = extras.getBoolean("rom");
                ImageLoaderProvider.getImageLoader().displayImage(stillUrl, eventImage);
                populateCategories();
                setUpInfoPopup();
                //setting header text
                centerText.setText(R.string.submit_clip);

                new SendAlertTask().execute();
            }
        }
    }

    /**
     * Wires up the info popup toggle and the overlay behind it. It
     * must run after the views are found.
     */
    private void setUpInfoPopup(){
        //onClick for transparent background
        transparentOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the overlay hides it and clears infoPopupShown, so the next tap on the
                // info icon opens a new popup.
                if(transparentOverlay.getVisibility() == view.VISIBLE){
                    transparentOverlay.setVisibility(view.GONE);
                    infoPopupShown = false;
                }
            }
        });

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each open inflates a fresh bubble layout and popup window, centred in the
                // window, then shows the overlay and sets the flag. A tap while the flag is set
                // only hides the overlay and clears the flag.
                if(!infoPopupShown){
                    Analytics.logButtonClick("submit_clip_info_b");
                    LayoutInflater inflater = LayoutInflater.from(ActivityPublicClipCreation.this);
                    BubbleLayout layout = (BubbleLayout) inflater.inflate(R.layout.custom_public_clip_information_popup,null);
                    final PopupWindow pwindo = BubblePopupHelper.create(ActivityPublicClipCreation.this, layout);
                    TextView infoText = (TextView) layout.findViewById(R.id.infoText);
                    infoText.setTypeface(typeface);
                    pwindo.showAtLocation(view, Gravity.CENTER, 0, 0);
                    transparentOverlay.setVisibility(view.VISIBLE);
                    infoPopupShown = true;

                } else {
                    transparentOverlay.setVisibility(view.GONE);
                    infoPopupShown = false;
                }
            }
        });
    }

    private void populateCategories(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Add + to the list

                final JSONArray categories = AccountManager.instance.categories;
                // For example, with three account categories categoryCount is 4. Buttons get view
                // ids 1 to 4, ids 1 to 3 map to categories[0] to categories[2], and id 4 is the
                // add button.
                categoryCount = categories.length() + 1;
                //Number of buttons = number of categories + 1
                for (int i = 0; i < categories.length() + 1; i++) {
                    final RelativeLayout button = new RelativeLayout(getApplicationContext());
                    // The click handler turns this id back into an array index by subtracting one,
                    // and compares it with categoryCount to spot the add button.
                    button.setId(i + 1);

                    //in dp converted to px
                    button.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()));
                    //in dp converted to px
                    button.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()));


                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Analytics.logButtonClick("submit_clip_category_b");
                            //reset all colors of buttons
                            LinearLayout container = (LinearLayout) categoryScrollView.getChildAt(0);
                            for (int j = 0; j < container.getChildCount(); j++) {
                                RelativeLayout child = (RelativeLayout) container.getChildAt(j);
                                child.setBackgroundColor(Color.WHITE);
                            }

                            //This is for resetting a selection
                            if (v.getId() == selectedViewId && categorySelected) {
                                v.setBackgroundColor(Color.WHITE);
                                categorySelected = false;
                                selectedCategoryId = "";
                                newCategorySelected = false;
                                if (button.getId() == categoryCount) {
                                    suggestCategoryLayout.setVisibility(View.GONE);
                                    divider.setVisibility(View.GONE);
                                }

                            } else {
                                // Any other tap selects this button, paints it grey and hides the
                                // new-category row. The row is shown again below only when this is
                                // the add button.
                                selectedViewId = v.getId();
                                categorySelected = true;
                                v.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey));
                                suggestCategoryLayout.setVisibility(View.GONE);
                                divider.setVisibility(View.GONE);


                                try {
                                    // Maps the view id back to an array index, so id 2 reads
                                    // categories[1]. For the add button the index equals the array
                                    // length, so the lookup throws, the catch runs, and
                                    // selectedCategoryId keeps its earlier value until createClip
                                    // replaces it.
                                    selectedCategoryId = categories.getJSONObject(v.getId() - 1).getString("id");
                                    String TAG = LOG_TAG;
                                    new StringBuilder("CategoryId = ").append(selectedCategoryId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Choosing the add button also moves the title field below the
                                // new-category row by giving it new wrap-content layout params
                                // with a BELOW rule.
                                if (button.getId() == categoryCount) {
                                    newCategorySelected = true;
                                    suggestCategoryLayout.setVisibility(View.VISIBLE);
                                    divider.setVisibility(View.VISIBLE);
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT
                                    );
                                    lp.addRule(RelativeLayout.BELOW, suggestCategoryLayout.getId());
                                    editClipTitle.setLayoutParams(lp);
                                } else {
                                    newCategorySelected = false;
                                }
                            }
                        }
                    });


                    ImageView categoryImage = new ImageView(getApplicationContext());
                    //in dp converted to px
                    categoryImage.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0);
                    // The image reuses its button's id. RelativeLayout resolves the label's BELOW
                    // rule among the button's own children, where the image is the only view with
                    // that id.
                    categoryImage.setId(i + 1);
                    //in dp converted to px
                    int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(pixels, pixels);
                    imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    categoryImage.setLayoutParams(imageParams);


                    TextView categoryName = new TextView(getApplicationContext());
                    categoryName.setTextColor(Color.BLACK);
                    //in dp converted to px
                    categoryName.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));



                    categoryName.setTypeface(typeface);
                    //in sp converted to px
                    categoryName.setTextSize(16);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.addRule(RelativeLayout.BELOW, categoryImage.getId());
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    try {
                        // The extra last pass, where i equals the category count, builds the add
                        // button with a local icon and label. Every other button takes its name
                        // and icon URL from the category JSON.
                        if (i == categories.length()) {
                            categoryName.setText(AppUtils.getStringOrEmpty(ActivityPublicClipCreation.this, R.string.add));
                            categoryImage.setImageResource(R.drawable.icon_add_category);
                        } else {
                            categoryName.setText(categories.getJSONObject(i).getString("name"));
                            ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
                            String imageUrl = categories.getJSONObject(i).getString("icon");
                            // Category icons are fetched with the request headers from
                            // ImageLoaderProvider and kept in both memory and disk caches, so the
                            // loader can reuse them when the buttons are built again.
                            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                            builder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
                            builder.delayBeforeLoading(0);
                            builder.cacheInMemory(true);
                            builder.cacheOnDisk(true);
                            DisplayImageOptions options = builder.build();
                            imageLoader.displayImage(imageUrl, categoryImage, options);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    button.addView(categoryImage);
                    button.addView(categoryName, layoutParams);
                    categoryContainer.addView(button);
                }
            }
        });

    }

    /**
     * Runs one clip submission in three steps. onPreExecute reads and URL-encodes the form on the
     * UI thread, doInBackground waits for the alert request and calls the server, and
     * onPostExecute records the clip and closes the screen. A non-null result is a message to
     * show, while null means clipId was read from the reply.
     */
    final class CreateClipTask extends AsyncTask {
        String description;
        String title;
        String category;
        String encodedDescription;
        String encodedTitle;


        String encodedCategory;


        @Override
        protected void onPreExecute() {
            // Done is hidden while the task runs and shown again in onPostExecute, whatever the
            // outcome. The wait dialog appears only if SendAlertTask has not finished, since only
            // then will createClip block.
            header.setRightTextVisibility(View.GONE);
            if (!ready){
                showDialog("", "", 3);
            }
            description = editClipDescription.getText().toString();
            title = editClipTitle.getText().toString();
            category = editNewCategory.getText().toString();

            // URLEncoder turns "my clip & co" into "my+clip+%26+co", so spaces and & cannot break
            // the query string. UTF-8 is a charset every Java platform must support, so the catch
            // is not expected to run.
            try {
                encodedDescription = URLEncoder.encode(description, "UTF-8");
                encodedTitle = URLEncoder.encode(title, "UTF-8");
                encodedCategory = URLEncoder.encode(category, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createClip();
        }

        @Override
        protected void onPostExecute(Object result) {
            header.setRightTextVisibility(View.VISIBLE);
            String TAG = LOG_TAG;
            // Closes the waiting dialog of onPreExecute, then shows the message createClip
            // returned, if any.
            dismissDialog();
            if (result != null) {
                showDialog("", (String) result, 0);
            }
            // clipId is only set by a successful createClip, so a failed submit leaves the form
            // open with Done visible again.
            if (clipId != null) {
                Clip2 clip = new Clip2(clipId, startTime, endTime, "", title, description, selectedCategoryId, 1, 0, 0, 1, 0, 0, (int) alertId, 0, 0, favourite);

                //add to clips list if it is not null
                if (getCurrentGroup().entries == null) {
                    getCurrentGroup().entries = new ArrayList<Clip2>();
                }
                // The new clip is added to the current group's list, which is created on first
                // use, and is also handed back to the caller together with the values that were
                // sent.
                getCurrentGroup().entries.add(clip);

                Intent mediaIntent = new Intent();
                mediaIntent.putExtra("publicClip", clip);
                mediaIntent.putExtra("categoryId", selectedCategoryId);
                mediaIntent.putExtra("title", title);
                mediaIntent.putExtra("description", description);
                setResult(RESULT_OK, mediaIntent);
                showDialog("", "", 13);
                // The activity closes five seconds after the confirmation dialog. A
                // RuntimeException thrown by finish in this delayed call is caught and ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finish();
                        } catch (RuntimeException ignore) {
                            String TAG = LOG_TAG;
                            ignore.toString();
                        }

                    }
                }, 5000);
            }
        }

        /**
         * Blocks on the background thread, checking ready once a second, until SendAlertTask has
         * finished. It then creates a new category if one was asked for, and finally creates the
         * clip. It returns null on success or a message string on failure.
         */
        private String createClip() {
            String authToken = AccountManager.instance.authToken;
            long durationMs = endTime - startTime;

            // The clip start is moved back by an AppConstants count times 1000, using threadCount
            // for clips from ROM and bufferCount otherwise. For example, startTime 600000 with a
            // count of 10 gives clipStart 590000. The end is sent unchanged, and the duration
            // comes from the unshifted times.
            long startt = startTime;
            long endt = endTime;
            // clips from ROM and from the buffered stream are moved back by different offsets
            long clipStart = fromRom ? startt - AppConstants.threadCount * 1000 : startt - AppConstants.bufferCount * 1000;
            // An interrupt is printed and the wait goes on, so the loop ends only when ready turns
            // true.
            while (!ready) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (newCategorySelected) {
                String TAG = LOG_TAG;
                // A new category with an empty name stops the submit. clipId stays null, so
                // onPostExecute only shows the Done button again and the returned message.
                if (category.isEmpty()) {
                    String analyticsTag = LOG_TAG;
                    Analytics.logPopupView("share_no_cat_given_p");
                    return AppUtils.getStringOrEmpty(ActivityPublicClipCreation.this, R.string.enter_category);
                } else {
                    final String TAG2 = LOG_TAG;
                    String previousResult = new String();
                    // The typed name goes to createcategory. The reply's "result" field is itself
                    // a JSON string, and its "id" becomes selectedCategoryId, replacing whatever
                    // value the add button click left there.
                    final String newCategoryUrl = baseUrl + "/createcategory?uid=" + uid + "&name=" + encodedCategory + "&token=" + authToken;

                    previousResult = PelvilorHttpClient.getBody(newCategoryUrl, "GET", previousResult);
                    try {
                        JSONObject resultMain = new JSONObject(previousResult);
                        String resultKey = "result";
                        previousResult = resultMain.getString(resultKey);
                        JSONObject categoryResponse = new JSONObject(previousResult);
                        String categoryIdKey = "id";
                        // If parsing fails, the submit stops with the network-problem message.
                        selectedCategoryId = categoryResponse.getString(categoryIdKey);



                    } catch (JSONException e) {
                        String TAG2x = LOG_TAG;
                        return AppUtils.getStringOrEmpty(ActivityPublicClipCreation.this, R.string.network_problem_error_code);
                    }
                }
            }



            String previousrResult = new String();
            // Title, description and the new category name were encoded in onPreExecute, and
            // shared and allowmanything are always 1. The reply's "result" field is taken as the
            // new clip id. Any reply that is not JSON with that field, an empty reply included,
            // produces the network-problem message.
            final String GET_CLIP_URL = baseUrl + "/createclipfromalertmp4?title=" + encodedTitle + "&description=" + encodedDescription + "&categoryId=" + selectedCategoryId + "&uid=" + uid + "&shared=1&allowmanything=1" + "&startt=" + clipStart + "&endt=" + endt + "&duration=" + durationMs + "&alertid=" + alertId + "&token=" + authToken;
            String idKeyName = "result";

            try {
                previousrResult = PelvilorHttpClient.getBody(GET_CLIP_URL, "GET", previousrResult);
                JSONObject event = new JSONObject(previousrResult);
                clipId = event.getString(idKeyName);

            } catch (JSONException e) {
                final String TAG2 = LOG_TAG;
                return AppUtils.getStringOrEmpty(ActivityPublicClipCreation.this, R.string.network_problem_error_code);
            }

            return null;
        }
    }



    /**
     * Sends the edited form for an existing clip. It does not wait for ready, and it reads the
     * form fields inside doInBackground. On success it returns the values to the caller and
     * finishes at once.
     */
    private final class EditClipTask extends AsyncTask {
        String title;
        String description;

        String encodedTitle = "";
        String encodedDescription = "";

        private EditClipTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.sendEditRequest();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is either null or a message string, so the cast to String holds.
            super.onPostExecute((String) result);
            ActivityPublicClipCreation.this.dismissDialog();
            // A failed edit shows its message and the form stays open.
            if (result != null) {
                showDialog("", (String) result, 0);
                return;
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("categoryId", selectedCategoryId);
            resultIntent.putExtra("title", title);
            resultIntent.putExtra("description", description);
            // allowPelvilor is always reported as 1, whatever the extra held.
            resultIntent.putExtra("allowPelvilor", 1);
            // -1 is RESULT_OK.
            ActivityPublicClipCreation.this.setResult(-1, resultIntent);
            ActivityPublicClipCreation.this.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog("", "", 3);
        }

        private String sendEditRequest() {
            // The duration is the difference of the stored times narrowed to int, so 600000 to
            // 630000 gives 30000. The token goes both in the query string and in an x-token
            // header.
            int durationMs = (int)(endTime - startTime);
            String authToken = AccountManager.instance.authToken;
            title = editClipTitle.getText().toString();
            description = ActivityPublicClipCreation.this.editClipDescription.getText().toString();


            try {
                encodedTitle = URLEncoder.encode(title, "UTF-8");
                encodedDescription = URLEncoder.encode(description.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            final String GET_CLIP_URL = baseUrl + "/editclip?uid=" + uid  + "&id=" + clipId+ "&title=" + encodedTitle + "&description=" + encodedDescription + "&categoryid=" + selectedCategoryId + "&shared=1" + "&allowmanything=1" + "&user_favourite=" + favourite + "&startt=" + startTime + "&endt=" + endTime + "&duration=" +durationMs + "&token=" + authToken;
            String TAG = LOG_TAG;
            HashMap<String, String> headers = new HashMap<>();
            headers.put("x-token", AccountManager.instance.authToken);
            String reply = PelvilorHttpClient.getBodyWithHeaders(GET_CLIP_URL, "GET", headers);
            try {
                // Only the presence of a "result" field is checked, and its value is ignored.
                new JSONObject(reply).get("result");
            } catch (JSONException e) {
                return AppUtils.getStringOrEmpty(ActivityPublicClipCreation.this, R.string.network_problem_error_code);
            }

            return null;
        }
    }

    /**
     * Sends the alert request that CreateClipTask waits for. Its reply is discarded and every
     * exception is swallowed. onPostExecute sets ready whatever happened, so a failed request
     * still lets the submit go on.
     */
    private final class SendAlertTask extends AsyncTask {
        private SendAlertTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.sendAlertRequest();
        }

        @Override
        protected void onPostExecute(Object result) {
            ActivityPublicClipCreation.this.ready = true;
        }

        @Override
        protected void onPreExecute() {
        }

        private String sendAlertRequest() {
            try {
                int rom = fromRom ? 1 : 0;
                long startt = startTime;
                long endt = endTime;
                // Uses the same shifted start as createClip, then applies integer division by
                // 1000. For example, start 600500 with a count of 10 gives (600500 - 10000) / 1000
                // = 590, and the end is divided the same way.
                final long startTimeSeconds = (fromRom ? startt - AppConstants.threadCount * 1000 : startt - AppConstants.bufferCount * 1000)/1000;
                final long endTimeSeconds = endt/1000;

                // rom is 1 or 0, taken from the same flag that chose the offset above.
                final String SEND_ALERT_URL = baseUrl + "/alerturl.m3u8?uid=" + uid + "&startt=" + startTimeSeconds + "&endt=" + endTimeSeconds + "&rom=" + rom + "&id=" + alertId + "&buildmp4=1&dontreturnMP4=1";
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-token", AccountManager.instance.authToken);
                PelvilorHttpClient.getBodyWithHeaders(SEND_ALERT_URL, "GET", headers);
                String TAG = LOG_TAG;
            } catch (Exception error) {
                String TAGx = LOG_TAG;
                new StringBuilder("Failed to download event: ").append(error.toString());
            }

            return null;
        }
    }

    /**
     * These lifecycle overrides only delegate to the base class.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is logged as a cancel after the base handling runs, and no result is set in this
        // class on this path.
        super.onBackPressed();
        Analytics.logButtonClick("submit_clip_cancel_b");
    }
}
