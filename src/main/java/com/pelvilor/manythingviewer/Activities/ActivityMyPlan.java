/*
 * Drives the subscription store screen: it shows the account's current plan, loads the purchasable
 * plans from the payment server and the device's store, and sends finished purchases back to the
 * server. When the manufacturer is not Amazon, onCreate binds the Play billing service, and the
 * setup callback starts a StoreLoader thread; on Amazon devices the loader starts at once and
 * results come back through the Amazon listener callbacks. StoreLoader logs in, fetches account
 * levels, runs UpgradesFetchTask to fill productIds and ownedSkus, then asks the store for prices.
 * handleInventory or onProductDataSuccess groups those prices by camera count into
 * plansByCameraCount, and populateSubscriptionList draws them. Purchases and restores go through
 * recordPurchase or recordReceiptPurchase, which store the details in shared preferences and start
 * a PurchaseUploader thread; the static isAccountUpdating flag holds back new checkouts until an
 * upload's callback clears it.
 */
package com.pelvilor.manythingviewer.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.support.LoginTasks;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingviewer.Classes.AccountStatus;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.Classes.ProductOption;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.utils.AmazonPurchasingListener;
import com.pelvilor.utils.AmazonPurchaseManager;
import com.pelvilor.utils.AmazonUser;
import app.core.store.IabHelper;
import app.core.store.IabResult;
import app.core.store.IabServiceConnection;
import app.core.store.Inventory;
import app.core.store.Purchase;
import app.core.store.Security;
import com.pelvilor.utils.AppUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMyPlan extends ActivityPelvilorActivity implements AmazonPurchasingListener.PurchaseEventListener, AmazonPurchaseManager.PurchaseCallback {
    public static final String TAG = ActivityMyPlan.class.getSimpleName();

    /**
     * Play billing helper, created in onCreate only when the manufacturer is not Amazon, so it
     * stays null on Amazon devices; onDestroy disposes it and sets it to null.
     */
    public IabHelper iabHelper;
    /**
     * Store skus built by toSubscriptionSkus from productIds; handleInventory reads it at the same
     * index as productIds, so the two lists must stay aligned entry for entry.
     */
    public List<String> skuList;
    public TextView planText;
    public TextView topText;
    public TextView manageSubscriptionText;
    public TextView restoreSubscriptionText;
    public TextView fetchingText;
    public TextView whatIsCloudRecordingText;
    public TextView hintText;
    public Typeface boldTypeface, mediumTypeface, regularTypeface;

    public Typeface amazonTypeface;
    public Typeface amazonBodyTypeface;
    public TextView cloudRecordingExplainedText;
    /**
     * subscriptionList2 is an optional second column that findViewById returns as null in layouts
     * without it; populateSubscriptionList falls back to a single column in that case.
     */
    public LinearLayout subscriptionList, subscriptionList2, grayHeader, grayHeaderContainer;
    /**
     * Looked up only on screens at least 720 dp wide in landscape; showPlanList reads them only
     * under the same condition, so the two checks must stay identical.
     */
    public RelativeLayout subscriptionListHolder, bottomLayout;
    public ScrollView scrollView;
    public ImageView storeBoyImage;
    /**
     * Created in onCreate, but added to grayHeader only by showChangeDate, at most once, guarded
     * by isChangingDateShown.
     */
    public TextView changingDateText;
    /**
     * Set by updatePlanDetails with the default time zone; showChangeDate formats with monthFormat
     * and yearFormat, so updatePlanDetails must run before it.
     */
    public SimpleDateFormat dayFormat;
    public SimpleDateFormat monthFormat;
    public SimpleDateFormat yearFormat;
    public String provider;
    public boolean isChangingDateShown = false;
    /**
     * Plans grouped by camera count, each key mapping to that count's options in server order.
     * handleInventory fills it as a TreeMap sorted by ascending count; on Amazon it is the
     * purchase manager's productGroups map as given.
     */
    public Map<Integer, List<ProductOption>> plansByCameraCount;
    /**
     * Keys of plansByCameraCount in iteration order, rebuilt by populateSubscriptionList;
     * getSubscriptionView turns a group position into a camera count through this list.
     */
    public List priceGroupKeys;
    public ProgressBar subscriptionProgress;

    public TextView titleText;

    /**
     * Set by UpgradesFetchTask from the current plan name; isPaypalPlan treats a provider of
     * "null" as an existing paid plan only while this is false.
     */
    public boolean isFreePlan;
    /**
     * Last sku passed to startCheckout; the cancel event reports it because a cancelled purchase
     * comes back with no Purchase object to read the sku from.
     */
    public String selectedProductId;
    /**
     * Static, so it keeps the last value written by updatePlanDetails across instances; a value of
     * 0 is shown as unlimited cameras.
     */
    public static int cameraLimit;
    /**
     * Start time of the event that opened the screen, read from the EventStartTime extra only for
     * the alert_expired reason. Above 0, each purchase button checks isWithinRecordingWindow
     * before checkout.
     */
    public long eventStartTime = 0;
    /**
     * Taken from the AlertId extra, and 0 when that extra is absent; it and upgradeReason go into
     * the purchase complete, cancelled and failed events.
     */
    public long alertId = 0;
    public String upgradeReason;

    public Inventory inventory;

    public boolean isAmazonUserLoggedIn = false;
    public AmazonPurchaseManager amazonStore;
    /**
     * Sku set sent with the Amazon product data request, kept in a field so onProductDataFailure
     * can send the same set again.
     */
    public Set<String> productSkus;

    /**
     * Indexed by day of month from 1 to 31, so index 0 is never used by a date; for example day 22
     * gives "nd", day 11 gives "th" and day 31 gives "st".
     */
    public static String[] ordinalSuffixes = {"th", "st", "nd", "rd","th","th","th","th","th","th",
            "th","th","th","th","th","th","th", "th", "th", "th", "th", "st", "nd", "rd", "th",
            "th", "th", "th", "th", "th","th","st"};

    /* Google Play public key, split into parts; the last part comes from the resources */
    public String keyPart1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjLrhYLlDE+A/pwKOaJzB4q1Lftzb+CWFKYIa+Xgfq9+Wb1DqsKMYAJSf+";
    public String keyPart2 = "hFNNAl35OZUG1SwOPOrSYa6Yw/ur0VI2Ih0fe1l7l9hm+CXiwuUJ1WatPALapYlv2TuFYF+ZT4OqUX5KEmXUEzfCmqGRJJDRuG6D07eii7AgnO4fO44JpVbrwl";
    /**
     * Assigned in onCreate and joined there with keyPart1, keyPart2 and a string resource to form
     * the key handed to IabHelper.
     */
    public String keyPart3;

    /**
     * Skus shown as already owned, drawn with a grey button and no click handler.
     * UpgradesFetchTask replaces it with the server's current plan, and after an upload succeeds
     * it is reset to hold only the saved sku.
     */
    public List<String> ownedSkus;
    /**
     * Plan ids from the server's upgrades list, with ids containing "366" dropped. handleInventory
     * reads the part before the first underscore as the camera count and the next part as the day
     * count.
     */
    public List<String> productIds;

    /**
     * True between onResume and onPause; showSetupError shows its dialog, and so offers a retry,
     * only while this is true.
     */
    public boolean isResumed;

    public boolean retryRequested;

    /**
     * Set once populateSubscriptionList has built the cards; showPlansWhenReady reads it to decide
     * between showing the list now and deferring through pendingShowPlans.
     */
    public volatile boolean isInventoryLoaded;

    /**
     * Set when the list was asked for before it was ready; populateSubscriptionList then shows the
     * list and clears the flag.
     */
    public volatile boolean pendingShowPlans;

    /**
     * Static, so it spans instances and threads: PurchaseUploader sets it, the save callbacks
     * clear it on the UI thread, and while it is set startCheckout and recordReceiptPurchase show
     * the updating message instead of going on.
     */
    public static volatile boolean isAccountUpdating = false;

    /**
     * Thread that loads the store; a Thread can be started only once, so the retry in
     * showSetupError creates a new one rather than restarting this one.
     */
    public StoreLoader storeLoader;

    /**
     * Request code passed to launchPurchaseFlow; onActivityResult compares incoming codes with the
     * request code the helper stored.
     */
    static final int PURCHASE_PLAN = 1010;

    /**
     * Drops the stored purchase details once the server has accepted a purchase; commit writes
     * synchronously, so the removal is on disk when this returns.
     */
    public static void clearPurchaseDetails()
    {
        SharedPreferences prefs = DeviceSettingsSync.getSharedPreferences();

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("purchaseDetails");

        editor.commit();
    }

    /**
     * Loads account and plan data off the UI thread and posts its UI work back through
     * runOnUiThread; each failing step reports through showSetupError with its own error type.
     */
    public class StoreLoader extends Thread
    {
        /**
         * Error types used in this file: 6 billing setup, 4 account levels, 1 store product query,
         * 2 no product ids, 3 upgrades call, 5 any other exception. Unknown types get the generic
         * message.
         */
        public final void showSetupError(final int errorType)
        {
            String errorMessage;

            switch(errorType)
            {
                case 6:
                    errorMessage = getString(R.string.my_plan_iab_setup_error_text);
                    break;

                case 4:
                    errorMessage = getString(R.string.my_plan_account_levels_call_failed_text);
                    break;

                case 1:
                    errorMessage = getString(R.string.my_plan_google_query_products_error_text);
                    break;

                case 2:
                    errorMessage = getString(R.string.my_plan_no_products_returned_error_text);
                    break;

                case 3:
                    errorMessage = getString(R.string.my_plan_upgrades_call_failed_text);
                    break;

                case 5:
                    errorMessage = getString(R.string.my_plan_something_went_wrong_text);
                    break;

                default:
                    errorMessage = getString(R.string.my_plan_something_went_wrong_text);
                    break;
            }

            Analytics.logPopupView("plan_payment_error_p");

            // While the screen is paused no dialog appears, so a failure in the background offers
            // no retry.
            if(ActivityMyPlan.this.isResumed)
            {
                ActivityMyPlan.this.showDialogWithListener(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.error), errorMessage, 11, new MessageDialog.DismissCallback() {
                    @Override
                    public void onResult(int alertType) {
                        // Dialog result 0 restarts loading with a fresh StoreLoader and shows
                        // dialog type 3 while it runs; other results leave the screen as it is.
                        if(alertType == 0)
                        {
                            // Retry the whole loading process
                            retryRequested = true;

                            storeLoader = new StoreLoader();
                            storeLoader.start();

                            ActivityMyPlan.this.showDialog("", "", 3);
                        }
                    }

                    public void onCancelled() {

                    }
                });

            }
        }

        /**
         * Returns false on a failed query so the caller shows error 1. It walks productIds and
         * skuList together by index: for "2_30" the camera count is 2, the days are "30", and the
         * price comes from the inventory's details for the matching sku. A new group starts
         * whenever the count differs from the previous id's, so ids sharing a count must be
         * consecutive, or a later run replaces the earlier list. A sku missing from the details
         * throws, which the caller also reports as error 1.
         */
        public final boolean handleInventory(IabResult result, Inventory inventory)
        {
            if (!result.isSuccess()) {
                return false;
            }

            Map<Integer, List<ProductOption>> plansByCameraTemp = new HashMap<Integer, List<ProductOption>>();

            List<ProductOption> itemList = null;

            int key = 0;

            for(int counter = 0; counter < productIds.size(); counter++)
            {
                String splits[] = productIds.get(counter).split("_");

                // Ids without an underscore carry no camera count and are skipped; the counter
                // still moves on for both lists, which keeps them aligned.
                if(splits.length < 2)
                    continue;

                int cameraLimit = Integer.parseInt(splits[0]);
                String days = splits[1];

                // skuList lines up with productIds because UpgradesFetchTask already dropped ids
                // containing "366", the only ids toSubscriptionSkus skips.
                String skuName = skuList.get(counter).toString();

                String price = inventory.skuDetails.get(skuName).price;

                if(cameraLimit != key)
                {
                    key = cameraLimit;

                    itemList = new ArrayList<>();

                    plansByCameraTemp.put(key, itemList);
                }

                itemList.add(new ProductOption(days, price, skuName));
            }

            // The TreeMap sorts groups by ascending camera count, and that order becomes the card
            // order in populateSubscriptionList.
            plansByCameraCount = new TreeMap<Integer, List<ProductOption>>(plansByCameraTemp);

            populateSubscriptionList();

            return true;
        }

        /**
         * updatePlanDetails runs on the UI thread before and after the blocking login. The
         * header first shows what the account already holds, then the loaded values.
         */
        @Override
        public void run() {

            try {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updatePlanDetails();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Runs on the loader thread, which is why the header updates on either side of it
                // have to be posted with runOnUiThread.
                AccountManager.instance.login();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updatePlanDetails();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


                try
                {
                    // Fetches account levels; its callback gets finished true on success, and only
                    // then is the upgrades list requested, while false gives error 4.
                    addAccountListener(new AccountStatus.ResultCallback() {
                        @Override
                        public void onResult(boolean finished) {

                            if(finished) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            updatePlanDetails();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                // The task's onResult receives true on failure, as its
                                // doInBackground returns, so the store query sits in the
                                // not-failed branch and a failed fetch gives error 3.
                                new UpgradesFetchTask(new LoginTasks.LoginCallback() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onResult(boolean failed) {

                                        if (!failed) {
                                            try {
                                                if (productIds != null) {
                                                    if (!"Amazon".equals(Build.MANUFACTURER)) {
                                                        // Asks Play for details of the subscription skus;
                                                        // the result goes to handleInventory, and a failed
                                                        // or throwing query shows error 1.
                                                        iabHelper.queryInventoryAsync(true, null, toSubscriptionSkusFor(ActivityMyPlan.this, productIds), new IabHelper.QueryInventoryFinishedListener() {
                                                            @Override
                                                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                                                                try {
                                                                    if (!handleInventory(result, inv)) {
                                                                        showSetupError(1);
                                                                    }
                                                                } catch (Exception e) {
                                                                    showSetupError(1);
                                                                }
                                                            }
                                                        });
                                                    } else if("Amazon".equals(Build.MANUFACTURER)) {
                                                        // Kept in a field so onProductDataFailure can repeat
                                                        // the request with the same skus. The result arrives
                                                        // in onProductDataSuccess.
                                                        productSkus = new HashSet<String>(toSubscriptionSkus(productIds));

                                                        final Set<String> productSkus = ActivityMyPlan.this.productSkus;

                                                        PurchasingService.getProductData(productSkus);
                                                    }
                                                } else {
                                                    showSetupError(2);
                                                }

                                            } catch (Exception e) {
                                                showSetupError(5);
                                            }
                                        } else {
                                            showSetupError(3);
                                        }
                                    }
                                }).execute(new String[0]);
                            }
                            else
                            {
                                showSetupError(4);
                            }

                        }
                    });

                } catch (Exception e)
                {
                    showSetupError(5);
                }

            } catch (Exception e)
            {
                showSetupError(5);
            }
        }
    }

    /**
     * Rebuilds skuList from productIds, lowercasing each id and appending "_sub", so "2_30"
     * becomes "2_30_sub"; ids containing "366" are skipped. The result is the field itself, which
     * handleInventory later reads by index.
     */
    public final List toSubscriptionSkus(List<String> productIds)
    {
        skuList = new ArrayList<String>();

        for(String productId : productIds)
        {
            if(!productId.contains("366"))
            {
                String sku = productId.toLowerCase() + "_sub";
                skuList.add(sku);
            }
        }

        return skuList;
    }

    /**
     * Runs the account status task that fetches account levels and hands it the listener, which
     * learns whether the fetch finished.
     */
    public void addAccountListener(AccountStatus.ResultCallback listener)
    {
        AccountManager.instance.accountStatus.new FetchAccountLevelsTask(listener).execute();
    }

    /**
     * Refreshes the header from AccountManager's account status: camera count and recording length
     * in planText, the title by subscription type, and the change-date line. StoreLoader and the
     * save callbacks call it through runOnUiThread, so it must stay on the UI thread.
     */
    public void updatePlanDetails()
    {
        String cameraText;

        // Also writes the static cameraLimit, which the header uses below and which keeps its
        // value for later instances.
        cameraLimit = AccountManager.instance.accountStatus.maxDevices;

        if(cameraLimit == 1)
        {
            // The one-camera string carries a ", %s" placeholder that is cut out, as is ", %2$s"
            // in the multi-camera string below after the count fills "%1$ld".
            cameraText = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_camera_value).replace(", %s","");
        }
        else if (cameraLimit == 0)
        {
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan_free));

            cameraText = AppUtils.getStringOrEmpty(this, R.string.unlimited_cameras);
        }
        else
        {
            cameraText = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.value_cameras_value).replace("%1$ld",Integer.toString(cameraLimit)).replace(", %2$s","");
        }

        String currentCloudRecordingTime = "";

        // maxAge is in milliseconds; for example 604,800,000 gives 168 hours and 7 days. Up to 4
        // hours counts as live streaming only, under 48 hours shows the hour count, and anything
        // longer shows days.
        long recordingLength = AccountManager.instance.accountStatus.maxAge/1000/60/60;
        long recordingLengthinDays = recordingLength/24;

        if(recordingLength <= 4)
        {
            currentCloudRecordingTime = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.live_streaming);
        }
        else if(recordingLength < 48)
        {
            currentCloudRecordingTime = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_hours_recording).replace("%llu",Long.toString(recordingLength));

        } else {

            String subscription = AccountManager.instance.accountStatus.type;

            if(subscription.equals("trial"))
            {
                // Whole days left on the boost; 0 or less shows the plain cloud recording text,
                // otherwise the maxAge day count is put in front of it.
                if(((AccountManager.instance.accountStatus.boostExpires - System.currentTimeMillis())/1000/60/60/24) <=0)
                {
                    currentCloudRecordingTime = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_recording);
                }
                else
                {
                    currentCloudRecordingTime = Long.toString(recordingLengthinDays) + AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_recording);
                }
            }
            else
            {
                currentCloudRecordingTime = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_days_cloud_recording).replace("%llu", Long.toString(recordingLengthinDays));
            }
        }

        planText.setText(cameraText + ", " + currentCloudRecordingTime);

        String subscription = AccountManager.instance.accountStatus.type;

        String baseSubscription = AccountManager.instance.accountStatus.boostType;

        int currentCameraLimit = AccountManager.instance.accountStatus.accountLevel;

        // Finds the largest camera count among the account's plans, staying 0 when the map is
        // empty; the paid branches compare the account level with it.
        Iterator<Integer> iterator = AccountManager.instance.accountStatus.plans.keySet().iterator();

        int maxSubscription = 0;

        while(iterator.hasNext())
        {
            int  currentCameras = iterator.next();

            if(currentCameras > maxSubscription)
                maxSubscription = currentCameras;
        }


        // Type and boostType are compared with literal strings, including the text "null";
        // combinations not listed leave the title as set earlier in this method or in onCreate.
        if (subscription.equals("paid") || baseSubscription.equals("paid")) {
            if (subscription.equals("paid"))
            {
                if (currentCameraLimit >= maxSubscription)
                    titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan));
                else
                    titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan));
            }

            if (baseSubscription.equals("paid")) {
                if (currentCameraLimit >= maxSubscription)
                    titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan));
                else
                    titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan));
            }

        } else if (baseSubscription.equals("betaTrial") && subscription.equals("null")) {
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan_free));
        } else if (baseSubscription.equals("betaTransition") && subscription.equals("null")) {
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan_free));
        } else if (baseSubscription.equals("null") && subscription.equals("trial")) {
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan_free));
        } else if (baseSubscription.equals("free") && subscription.equals("null")) {
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan_free));
        } else if (baseSubscription.equals("free") && subscription.equals("trial")) {
            titleText.setText(AppUtils.getStringOrEmpty(this, R.string.my_plan_free));
        }

        try
        {
            // The change-date view is styled on each call, copying planText's layout params,
            // before any date is known.
            if("Amazon".equals(Build.MANUFACTURER))
            {
                changingDateText.setTypeface(amazonTypeface);
            }
            else
            {
                changingDateText.setTypeface(regularTypeface);
            }

            changingDateText.setLayoutParams(planText.getLayoutParams());

            changingDateText.setTextColor(Color.WHITE);

            // Screens with a diagonal above 6 inches get larger text and more top padding.
            if(AccountManager.instance.screenDiagonalInches > 6)
            {
                changingDateText.setTextSize(23);
                changingDateText.setPadding(0, 27, 0, 0);
            } else {
                changingDateText.setTextSize(17);
                changingDateText.setPadding(0, 18, 0, 0);
            }

            // All formats use the default zone, so a date formatted here and parsed again in
            // showChangeDate keeps the same day.
            final TimeZone timeZone = TimeZone.getDefault();

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM dd yyyy");

            sdf1.setTimeZone(timeZone);

            dayFormat = new SimpleDateFormat("d");
            dayFormat.setTimeZone(timeZone);

            monthFormat = new SimpleDateFormat("MMMM");
            monthFormat.setTimeZone(timeZone);

            yearFormat = new SimpleDateFormat("yyyy");
            yearFormat.setTimeZone(timeZone);

            provider = AccountManager.instance.accountStatus.provider;
            long changeTime = AccountManager.instance.accountStatus.boostExpires;

            if(!provider.isEmpty() || !provider.equals(null) || provider != null)
            {
                // For the provider tested here, a date appears only while the next account level
                // differs from the current one, taken as the part of accountChangeDate before "T".
                if(AccountManager.instance.accountStatus.provider.equals("paypal"))
                {
                    if(AccountManager.instance.accountStatus.accountLevel != AccountManager.instance.accountStatus.nextAccountLevel)
                    {
                        String paypalDate = AccountManager.instance.accountStatus.accountChangeDate;

                        String[] splits = paypalDate.split("T");

                        showChangeDate(splits[0], sdf1);
                    }

                } else if(changeTime != 0)
                {
                    // Other providers use boostExpires when it is nonzero: it is formatted as
                    // yyyy-MM-dd in the default zone and parsed back by showChangeDate.
                    Date date = new Date(changeTime);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                    sdf.setTimeZone(TimeZone.getDefault());

                    String formattedDate = sdf1.format(date);

                    showChangeDate(formattedDate, sdf1);
                }
            }

        }
        catch (Exception e)
        {
            // no change date to show
        }

    }

    /**
     * Turns a yyyy-MM-dd string into the changing_on text followed by month name, ordinal day such
     * as "22nd", and year. Null, empty or "null" input shows nothing, and a parse failure leaves
     * date null, so the view is not touched.
     */
    public final void showChangeDate(String dateString, SimpleDateFormat sdf1)
    {
        Date date = null;

        try {

            if(dateString == null || dateString.isEmpty() || dateString.equals("null"))
                /* Don't show anything */
                return;
            else
                date = sdf1.parse(dateString);
        } catch (ParseException e1) {
            e1.getMessage();
        }

        if(date != null)
        {
            SimpleDateFormat day = new SimpleDateFormat("d");

            String formattedDay = day.format(date);

            // The day is 1 to 31, which stays inside the 32 entries of ordinalSuffixes.
            int dayDigit = Integer.parseInt(formattedDay);

            formattedDay = dayDigit + ordinalSuffixes[dayDigit];

            String formattedDate = (monthFormat.format(date)) +" "+ formattedDay+" "+(yearFormat.format(date));

            String changingOnText = AppUtils.getStringOrEmpty(this, R.string.changing_on);

            changingDateText.setText(changingOnText +" "+formattedDate);

            // Adding a view that already has a parent throws IllegalStateException, so the view is
            // attached once and later calls only change its text.
            if(!isChangingDateShown) {
                isChangingDateShown = true;
                grayHeader.addView(changingDateText);
            }
        }
    }

    /**
     * Builds the screen, reads the upgrade context from the intent, and starts the store for the
     * device's platform; the list itself appears through showPlansWhenReady or a later
     * populateSubscriptionList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate; when it reports that the activity is closing, onCreate
        // returns right after super without building any views.
        boolean closed = enforcePortraitIfRequired();

        super.onCreate(savedInstanceState);

        if(closed) return;

        setContentView(R.layout.activity_my_plan);

        Analytics.logPageView("plan_v");

        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);

        HeaderBar headerHelper = new HeaderBar(header, this);

        headerHelper.setCenterTextVisibility(View.VISIBLE);

        titleText = headerHelper.centerText;

        titleText.setText(AppUtils.getStringOrEmpty(this,R.string.my_plan));

        if("Amazon".equals(Build.MANUFACTURER))
        {
            titleText.setTypeface(amazonTypeface);

            if(headerHelper.leftText != null)
                headerHelper.leftText.setTypeface(amazonTypeface);
        }

        grayHeader = (LinearLayout) findViewById(R.id.grayHeader);
        grayHeaderContainer = (LinearLayout) findViewById(R.id.grayHeaderContainer);
        subscriptionList = (LinearLayout) findViewById(R.id.subscriptionlist);
        subscriptionList2 = (LinearLayout) findViewById(R.id.subscriptionlist2);
        scrollView = (ScrollView) findViewById(R.id.scrollView);


        planText = (TextView)findViewById(R.id.textPlan);
        topText = (TextView)findViewById(R.id.topText);
        manageSubscriptionText = (TextView)findViewById(R.id.manageSubscription);
        // These two views exist only in the wide landscape layout; showPlanList repeats the same
        // test before it uses them.
        if(AccountManager.instance.screenWidthDp >= 720 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
            subscriptionListHolder = (RelativeLayout)findViewById(R.id.subscriptionlistholder);
        }
        restoreSubscriptionText = (TextView)findViewById(R.id.restoreSubscription);

        whatIsCloudRecordingText = (TextView)findViewById(R.id.whatIsCloudRecording);

        hintText = (TextView)findViewById(R.id.hint);

        cloudRecordingExplainedText = (TextView)findViewById(R.id.cloudRecordingExplained);
        storeBoyImage = (ImageView)findViewById(R.id.store_boy);
        ImageView fluffyCloud = (ImageView)findViewById(R.id.fluffyCloud);

        fetchingText = (TextView) findViewById(R.id.fetchingText);

        subscriptionProgress = (ProgressBar) findViewById(R.id.subscriptionProgress);

        manageSubscriptionText.setPaintFlags(manageSubscriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        restoreSubscriptionText.setPaintFlags(restoreSubscriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cloudRecordingExplainedText.setPaintFlags(cloudRecordingExplainedText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        boldTypeface = AppUtils.getTypefaceForStyle(2);
        mediumTypeface = AppUtils.getTypefaceForStyle(1);
        regularTypeface = AppUtils.getTypefaceForStyle(0);

        amazonTypeface = Typeface.createFromAsset(getAssets(), "fonts/DroidSans/DroidSans.ttf");
        amazonBodyTypeface = Typeface.createFromAsset(getAssets(), "fonts/DroidSans/DroidSans.ttf");

        subscriptionList.setVisibility(View.VISIBLE);
        if(subscriptionList2 != null)
            subscriptionList2.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);



        // Set font and colors
        topText.setTextColor(Color.BLACK);

        if("Amazon".equals(Build.MANUFACTURER)) {
            planText.setTypeface(amazonBodyTypeface);
            topText.setTypeface(amazonTypeface);
            manageSubscriptionText.setTypeface(amazonTypeface);
            restoreSubscriptionText.setTypeface(amazonTypeface);
            whatIsCloudRecordingText.setTypeface(amazonTypeface);
            hintText.setTypeface(amazonTypeface);
            cloudRecordingExplainedText.setTypeface(amazonTypeface);
            fetchingText.setTypeface(amazonBodyTypeface);
            fetchingText.setTextColor(Color.WHITE);
        }
        else if(!"Amazon".equals(Build.MANUFACTURER))
        {
            planText.setTypeface(mediumTypeface);
            topText.setTypeface(regularTypeface);
            manageSubscriptionText.setTypeface(regularTypeface);
            restoreSubscriptionText.setTypeface(regularTypeface);
            whatIsCloudRecordingText.setTypeface(regularTypeface);
            hintText.setTypeface(regularTypeface);
            cloudRecordingExplainedText.setTypeface(regularTypeface);
            fetchingText.setTypeface(mediumTypeface);
        }

        // Created here but attached to grayHeader only once showChangeDate has a date to show.
        changingDateText = new TextView(this);

        if("Amazon".equals(Build.MANUFACTURER))
        {
            int color = Color.parseColor("#454545");

            headerHelper.setHeaderColor(color);

            RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
            int grey = Color.parseColor("#333333");
            background.setBackgroundColor(grey);

            // Window.setStatusBarColor needs API 21 or newer, which this check guards.
            if (Build.VERSION.SDK_INT > 20)
            {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#454545"));
            }

            grayHeader.setBackgroundColor(Color.parseColor("#333333"));
            grayHeaderContainer.setBackgroundColor(Color.parseColor("#333333"));

            topText.setTextColor(Color.parseColor("#999997"));
            manageSubscriptionText.setTextColor(Color.parseColor("#448ccb"));
            restoreSubscriptionText.setTextColor(Color.parseColor("#448ccb"));

            whatIsCloudRecordingText.setTextColor(Color.parseColor("#999997"));
            hintText.setTextColor(Color.parseColor("#999997"));
            cloudRecordingExplainedText.setTextColor(Color.parseColor("#448ccb"));

            if(storeBoyImage != null)
                storeBoyImage.setVisibility(View.GONE);
        }


        keyPart3 = "9henVU4Nj7kfnCi3CbumdVl0y+w+ydvWdwrMYgUmy6JyS4c9QKWe5C7e6TO4DI30aX5RfOeqvd/8DOtdLieuodB9QIcjM1C7XWU4CH9xGE5Ce/6ZVTyAzE1JkkBIgt";

        // The joined key is the one Security.verifyPurchase checks purchase signatures against in
        // onActivityResult.
        String base64EncodedPublicKey = keyPart1 + keyPart2 + keyPart3 + getString(R.string.keyPart4XML);


        // tracking
        ActivityMyPlan.this.getRecorder().addEvent(MetadataQueue.EventFactory.uiEvent("store_opened"), true);

        Integer status;

        // Without usable Play services the error dialog is shown and onCreate returns before any
        // store setup, so no loader starts and the click handlers are never set.
        if(!"Amazon".equals(Build.MANUFACTURER)) {

            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            if (status != 0) {
                // Google Play services are missing or need an update
                if (GooglePlayServicesUtil.isPlayServicesPossiblyUpdating(this, status))
                    status = 18;

                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog((Activity) this, status, 0, (DialogInterface.OnCancelListener) null);

                if (dialog != null) {
                    dialog.show();
                    return;
                }
            }
        }

        // AlertId and EventStartTime arrive as strings and are parsed to long, and a non-numeric
        // value throws; both are read only when UpgradeReason is present.
        if(getIntent() != null)
            if(getIntent().getExtras() != null)
                if(getIntent().getExtras().containsKey("UpgradeReason"))
                {
                    if (getIntent().getExtras().containsKey("AlertId")) {
                        alertId = Long.parseLong(getIntent().getExtras().getString("AlertId"));
                    } else {
                        alertId = 0;
                    }

                    upgradeReason = getIntent().getExtras().getString("UpgradeReason");

                    if(upgradeReason.equalsIgnoreCase("alert_expired"))
                    {
                        String eventStartTimeString = getIntent().getExtras().getString("EventStartTime");

                        if(eventStartTimeString != null)
                        {
                            eventStartTime = Long.parseLong(eventStartTimeString);
                        }
                    }
                }

        // Created before either store path because the setup listener and the Amazon path both
        // start this same instance.
        storeLoader = new StoreLoader();

        if(!"Amazon".equals(Build.MANUFACTURER)) {
            iabHelper = new IabHelper(this, base64EncodedPublicKey);

            // Setup success starts the loader; a setup failure shows error 6 and nothing loads.
            class SetupListener implements IabHelper.OnSetupFinishedListener {
                @Override
                public void onSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        storeLoader.start();
                    } else {
                        storeLoader.showSetupError(6);
                    }
                }
            }

            SetupListener setupListener = new SetupListener();

            // Rejects a disposed helper or one already set up, then binds the billing service
            // through an IabServiceConnection that reports to setupListener once connected.
            iabHelper.checkNotDisposed();

            if (iabHelper.setupDone) {
                throw new IllegalStateException("IAB helper is already set up.");
            }

            iabHelper.serviceConnection = new IabServiceConnection(iabHelper, setupListener);

            // The bind intent is limited to the Play Store package; if no service resolves, the
            // loader never starts and error 6 is shown.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            List<ResolveInfo> services = iabHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0);

            if (services != null && !services.isEmpty()) {
                iabHelper.context.bindService(serviceIntent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Billing service unavailable on device
                storeLoader.showSetupError(6);
            }
        } else if("Amazon".equals(Build.MANUFACTURER)) {
            // The activity is both the manager's purchase callback and the listener's event
            // target, and the listener is registered with PurchasingService before any request is
            // sent.
            AmazonPurchaseManager.PurchaseCallback activity = ActivityMyPlan.this;

            amazonStore = new AmazonPurchaseManager(this, activity);

            AmazonPurchasingListener purchasingObserver = new AmazonPurchasingListener(amazonStore,
                    this);

            PurchasingService.registerListener(this.getApplicationContext(), purchasingObserver);

            // On Amazon the loader starts at once; its product data request is answered later in
            // onProductDataSuccess or onProductDataFailure.
            storeLoader.start();
        }

        /* Set up manageSubscription */
        manageSubscriptionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Analytics.logButtonClick("plan_manage_subscriptions_b");

                // The market scheme opens the Play Store app; with no app to handle it, the web
                // page is opened instead.
                if(!"Amazon".equals(Build.MANUFACTURER)) {
                    String currentSubsPage = "https://play.google.com/store/apps/details?id=";

                    String packageName = getPackageName();

                    /* Take user to Google Play Store Manage Subscription sub app */
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentSubsPage + packageName)));
                    }
                }
                else if("Amazon".equals(Build.MANUFACTURER))
                {
                    String currentSubsPage = "https://www.amazon";

                    // currentUser is filled from Amazon user data; a user with no marketplace
                    // opens nothing, and with no user at all the .com site is used.
                    AmazonUser orderInfo = amazonStore.currentUser;

                    String amazonMarketplace;

                    if(orderInfo != null)
                    {
                        amazonMarketplace = orderInfo.marketplace;

                        if(amazonMarketplace != null)
                        {
                            String suffix = getAmazonDomainSuffix(amazonMarketplace);
                            currentSubsPage = currentSubsPage + suffix;

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentSubsPage + "/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs")));

                        }
                    } else {
                        currentSubsPage = currentSubsPage + ".com";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentSubsPage + "/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs")));
                    }

                }
            }
        });

        cloudRecordingExplainedText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                Analytics.logButtonClick("plan_cloud_recording_b");
                startActivity(new Intent(ActivityMyPlan.this, ActivityWebScreens.class).
                        putExtra("type", 5));
            }
        });

        restoreSubscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Analytics.logButtonClick("plan_restore_purchases_b");

                if(!"Amazon".equals(Build.MANUFACTURER)) {

                    try {
                        iabHelper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                // find out which of the offered subscriptions the user owns
                                // and restore the most recently purchased one
                                if (result.isSuccess()) {
                                    try {

                                        inventory = inv;

                                        List<String> ownedSkus = new ArrayList<String>();

                                        // Builds the key as id plus "_sub", lowercased, the same
                                        // string toSubscriptionSkus makes.
                                        for (int counter = 0; counter < productIds.size(); counter++) {
                                            String sku = productIds.get(counter) + "_sub";

                                            if (inventory.purchases.containsKey(sku.toLowerCase()))
                                                ownedSkus.add(sku.toLowerCase());
                                        }

                                        if (ownedSkus.size() > 0) {
                                            long latestPurchaseTime = 0;
                                            String latestPurchaseId = null;

                                            for (int counter = 0; counter < ownedSkus.size(); counter++) {
                                                String sku = ownedSkus.get(counter);

                                                long purchaseTime = inventory.purchases.get(sku).purchaseTime;

                                                // Using >= means a tie in purchaseTime goes to the
                                                // later id in productIds.
                                                if (purchaseTime >= latestPurchaseTime) {
                                                    latestPurchaseTime = purchaseTime;

                                                    latestPurchaseId = sku;
                                                }
                                            }

                                            Purchase latestPurchase = inventory.purchases.get(latestPurchaseId);

                                            recordPurchase(latestPurchase, "restore");
                                        }

                                    } catch (Exception e) {
                                        e.toString();
                                    }

                                } else {
                                    result.toString();
                                }
                            }

                        });
                    } catch (Exception e) {
                        e.toString();
                    }
                } else if("Amazon".equals(Build.MANUFACTURER))
                {
                    // The reply comes back through onUserDataSuccess, which then requests purchase
                    // updates.
                    PurchasingService.getUserData();
                }

            }
        });

        // Usually runs before the store has loaded, so it only shows the progress views and sets
        // pendingShowPlans.
        showPlansWhenReady();
    }

    /**
     * Maps a marketplace country code to the store domain suffix: "GB" gives ".co.uk", "NZ" shares
     * ".com.au", and any unlisted code gives ".com". A null code would throw in the switch, so the
     * caller checks for null first.
     */
    public final String getAmazonDomainSuffix(String country)
    {
        String result = ".com.au";

        switch (country)
        {
            case "AU" :
                result = ".com.au";
                break;
            case "BR" :
                result = ".com.br";
                break;
            case "CA" :
                result = ".ca";
                break;
            case "CN" :
                result = ".cn";
                break;
            case "FR" :
                result = ".fr";
                break;
            case "DE" :
                result = ".de";
                break;
            case "IT" :
                result = ".it";
                break;
            case "JP" :
                result = ".jp";
                break;
            case "ES" :
                result = ".es";
                break;
            case "GB" :
                result = ".co.uk";
                break;
            case "US" :
                result = ".com";
                break;
            case "NZ" :
                result = ".com.au";
                break;
            default :
                result = ".com";
        }

        return result;
    }

    /**
     * Handles billing results in place of IabHelper's handler: other request codes go to super,
     * and each outcome, except an unexpected response type, reaches helper.purchaseListener with a
     * result code and message.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        boolean handled;

        IabHelper helper = iabHelper;

        // pass on the activity result for IAB purposes
        if (requestCode != helper.requestCode) {
            handled = false;
        } else {
            helper.checkNotDisposed();
            helper.checkSetupDone("handleActivityResult");
            // Clears the helper's busy flag so the next async billing call can start.
            helper.flagEndAsync();

            if (intent == null) {
                helper.logError("Null data in IAB activity result.");

                IabResult result = new IabResult(-1002, "Null data in IAB result");

                if (helper.purchaseListener != null)
                    helper.purchaseListener.onPurchaseFinished(result, null);
            } else {
                Object responseObject = intent.getExtras().get("RESPONSE_CODE");

                int response;

                // A missing response code is taken as 0, success; a Long is narrowed to int, and
                // any other type throws.
                if (responseObject == null) {
                    helper.logError("Intent with no response code, assuming OK (known issue)");
                    response = 0;
                } else if (responseObject instanceof Integer) {
                    response = (Integer) responseObject;
                } else if (responseObject instanceof Long) {
                    response = (int) ((Long) responseObject).longValue();
                } else {
                    helper.logError("Unexpected type for intent response code.");
                    helper.logError(responseObject.getClass().getName());
                    throw new RuntimeException("Unexpected type for intent response code: " + responseObject.getClass().getName());
                }

                String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

                // Success needs RESULT_OK, response 0, and purchase data plus signature that pass
                // Security.verifyPurchase with the helper's key; a failed check still passes the
                // parsed purchase, with code -1003.
                if (responseCode == Activity.RESULT_OK && response == 0) {
                    if (purchaseData != null && dataSignature != null) {
                        try {
                            // The purchase is parsed before verification so its sku can go into
                            // the failure message; a JSON parse error gives -1002 with no
                            // purchase.
                            Purchase purchase = new Purchase(helper.purchasingItemType, purchaseData, dataSignature);

                            String sku = purchase.sku;

                            if (Security.verifyPurchase(helper.signatureBase64, purchaseData, dataSignature)) {
                                if (helper.purchaseListener != null)
                                    helper.purchaseListener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
                            } else {
                                helper.logError("Purchase signature verification FAILED for sku " + sku);

                                IabResult result = new IabResult(-1003, "Signature verification failed for sku " + sku);

                                if (helper.purchaseListener != null)
                                    helper.purchaseListener.onPurchaseFinished(result, purchase);
                            }
                        } catch (JSONException e) {
                            helper.logError("Failed to parse purchase data.");
                            e.printStackTrace();

                            IabResult result = new IabResult(-1002, "Failed to parse purchase data.");

                            if (helper.purchaseListener != null)
                                helper.purchaseListener.onPurchaseFinished(result, null);
                        }
                    } else {
                        helper.logError("BUG: either purchaseData or dataSignature is null.");

                        IabResult result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");

                        if (helper.purchaseListener != null)
                            helper.purchaseListener.onPurchaseFinished(result, null);
                    }
                } else if (responseCode == Activity.RESULT_OK) {
                    if (helper.purchaseListener != null) {
                        IabResult result = new IabResult(response, "Problem purchashing item.");
                        helper.purchaseListener.onPurchaseFinished(result, null);
                    }
                } else if (responseCode == Activity.RESULT_CANCELED) {
                    // purchaseFinishedListener tells a cancel apart from a failure by this exact
                    // message text.
                    IabResult result = new IabResult(-1005, "User canceled.");

                    if (helper.purchaseListener != null)
                        helper.purchaseListener.onPurchaseFinished(result, null);
                } else {
                    helper.logError("Purchase failed. Result code: " + Integer.toString(responseCode) + ". Response: " + IabHelper.getResponseDesc(response));

                    IabResult result = new IabResult(-1006, "Unknown purchase response.");

                    if (helper.purchaseListener != null)
                        helper.purchaseListener.onPurchaseFinished(result, null);
                }
            }

            handled = true;
        }

        if (!handled)
            super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Receives the outcome of each launchPurchaseFlow: success logs the purchase with the upgrade
     * context and records it as "new", while failures log either a cancel or a failure event.
     */
    public IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener()
    {
        public void onPurchaseFinished(IabResult result, Purchase purchase){

            if(result.isSuccess()) {

                if (!purchase.developerPayload.equals(UserSession.instance.userId)) {
                    // a payload mismatch is not acted on
                }

                String productId = purchase.sku;
                Bundle params = new Bundle();
                params.putString("item_id", productId);
                Analytics.logEvent("ecommerce_purchase", params);

                // The fields go into the wrapped event's "value" object; a JSON error only leaves
                // them out, and the event is queued anyway.
                JSONObject ui = new JSONObject();
                ui = MetadataQueue.EventFactory.wrapEvent("ui", new JSONObject());
                try {
                    JSONObject ui_section = ui.getJSONObject("value");
                    ui_section.put("action", "store_purchase_complete");
                    ui_section.put("productId", purchase.sku);
                    ui_section.put("upgradeReason", upgradeReason);
                    ui_section.put("alert",alertId);
                } catch (JSONException e) {
                    e.getMessage();
                }
                ActivityMyPlan.this.getRecorder().addEvent(ui, true);

                recordPurchase(purchase, "new");
            } else {
                // Matches the "User canceled." message built in onActivityResult for
                // RESULT_CANCELED.
                boolean userCantacelPurchase = result.toString().contains("User canceled.");

                JSONObject ui = new JSONObject();

                if(userCantacelPurchase)
                {
                    ui = MetadataQueue.EventFactory.wrapEvent("ui", new JSONObject());

                    try {
                        JSONObject ui_section = ui.getJSONObject("value");
                        ui_section.put("action", "store_purchase_cancelled");
                        ui_section.put("productId", selectedProductId);
                        ui_section.put("upgradeReason", upgradeReason);
                        ui_section.put("alert", alertId);
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                    ActivityMyPlan.this.getRecorder().addEvent(ui, true);
                } else {

                    String purchaseResult = result.toString();

                    ui = MetadataQueue.EventFactory.wrapEvent("ui", new JSONObject());

                    try {
                        JSONObject ui_section = ui.getJSONObject("value");
                        ui_section.put("action", "store_purchase_failed");
                        ui_section.put("error",purchaseResult);
                        ui_section.put("upgradeReason",upgradeReason);
                        ui_section.put("alert",alertId);
                    } catch (JSONException e) {
                        e.getMessage();
                    }

                    ActivityMyPlan.this.getRecorder().addEvent(ui, true);

                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Analytics.logButtonClick("plan_back_p");
        ActivityMyPlan.this.getRecorder().addEvent(MetadataQueue.EventFactory.uiEvent("store_closed"), true);
    }


    /**
     * Disposes the billing helper, then nulls it and empties the product and sku lists shared with
     * the loader callbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(iabHelper != null) {
            try
            {
                iabHelper.dispose();

            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        }
        iabHelper = null;

        if(skuList != null)
            skuList.clear();

        if(productIds != null)
            productIds.clear();
    }

	/**
	 * Builds one card for the camera-count group at groupPosition, with a row per plan.
	 * populateSubscriptionList always passes a null convertView, so the card and its rows are
	 * inflated each time; the tag branch reuses a holder only for a view passed in.
	 */
	public View getSubscriptionView(int groupPosition, View convertView, ViewGroup parent) {
        PlanViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new PlanViewHolder();
            if("Amazon".equals(Build.MANUFACTURER)) {
                convertView = inflater.inflate(R.layout.layout_subscription_item_kindle, parent, false);
            }
            else if(!"Amazon".equals(Build.MANUFACTURER))
            {
                convertView = inflater.inflate(R.layout.layout_subscription_item, parent, false);
            }
            holder.cameraLabel = (TextView) convertView.findViewById(R.id.cameraText);

            if("Amazon".equals(Build.MANUFACTURER))
            {
                holder.cameraLabel.setTypeface(amazonBodyTypeface);
            }
            else
            {
                holder.cameraLabel.setTypeface(mediumTypeface);
            }

            holder.detailHolder = (LinearLayout) convertView.findViewById(R.id.subDetailHolder);
            // The holder arrays are sized to the group's plan count and indexed like the group's
            // list.
            holder.subscriptionViews = new View[plansByCameraCount.get(priceGroupKeys.get(groupPosition)).size()];
            holder.cloudRecordingLabels = new TextView[plansByCameraCount.get(priceGroupKeys.get(groupPosition)).size()];
            holder.purchaseButtons = new Button[plansByCameraCount.get(priceGroupKeys.get(groupPosition)).size()];

            for (int i = 0; i < plansByCameraCount.get(priceGroupKeys.get(groupPosition)).size(); i++) {
                if("Amazon".equals(Build.MANUFACTURER)) {
                    holder.subscriptionViews[i] = inflater.inflate(R.layout.layout_subscription_inner_item_kindle, parent, false);
                }
                else if(!"Amazon".equals(Build.MANUFACTURER))
                {
                    holder.subscriptionViews[i] = inflater.inflate(R.layout.layout_subscription_inner_item, parent, false);
                }

                holder.cloudRecordingLabels[i] = (TextView) holder.subscriptionViews[i].findViewById(R.id.cloudRecordingText);

                if("Amazon".equals(Build.MANUFACTURER))
                {
                    holder.cloudRecordingLabels[i].setTypeface(amazonTypeface);
                }
                else
                {
                    holder.cloudRecordingLabels[i].setTypeface(regularTypeface);
                }

                holder.purchaseButtons[i] = (Button) holder.subscriptionViews[i].findViewById(R.id.subscriptionButton);
                holder.purchaseButtons[i].setTextColor(Color.WHITE);

                // The last row hides its divider view.
                if(i == plansByCameraCount.get(priceGroupKeys.get(groupPosition)).size() - 1)
                {
                    holder.subscriptionViews[i].findViewById(R.id.view).setVisibility(View.GONE);
                }

                holder.detailHolder.addView(holder.subscriptionViews[i]);
            }
            convertView.setTag(holder);
        } else {
            holder = (PlanViewHolder) convertView.getTag();
        }

        for (int i = 0; i < plansByCameraCount.get(priceGroupKeys.get(groupPosition)).size(); i++) {
            final ProductOption subscription = plansByCameraCount.get(priceGroupKeys.get(groupPosition)).get(i);

            // The plan's day count replaces %d, so plan "30" gives the 30-day text.
            String cloudRecordingTime = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(),R.string.intvalue_days_cloud_recording)
                    .replace("%d",subscription.plan);

            String price = subscription.price;

            // ownedSkus holds lowercase names ending in "_sub", the form UpgradesFetchTask and
            // PurchaseUploader build, so a match marks the current plan with a grey button and no
            // click handler.
            if (!ownedSkus.contains(subscription.sku)) {
                if("Amazon".equals(Build.MANUFACTURER))
                {
                    holder.purchaseButtons[i].setBackgroundResource(R.drawable.kindle_orange_button);
                }
                else if (!"Amazon".equals(Build.MANUFACTURER)) {
                    holder.purchaseButtons[i].setBackgroundResource(R.drawable.pelvilor_blue_button_new_2);
                }

                holder.purchaseButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logButtonClick("plan_subscription_b");

                        // With an event time from an expired alert, a plan whose window does not
                        // reach back to the event shows a warning first; confirming with result 0
                        // goes on to checkout.
                        if(eventStartTime > 0) {
                            if (!isWithinRecordingWindow(subscription, eventStartTime)) {
                                showDialogWithListener(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.please_note),
                                        AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.doesnt_include_cloud_recording), 17, new MessageDialog.DismissCallback() {
                                            @Override
                                            public void onResult(int alertType) {
                                                if (alertType == 0) {
                                                    startCheckoutFor(ActivityMyPlan.this, subscription);
                                                }
                                            }

                                            public void onCancelled() {

                                            }
                                        });
                            } else {
                                startCheckout(subscription);
                            }
                        } else {
                            startCheckout(subscription);
                        }
                    }
                });

            } else {
                holder.purchaseButtons[i].setBackgroundResource(R.drawable.pelvilor_button_grey);
                holder.purchaseButtons[i].setOnClickListener(null);
            }

            if("Amazon".equals(Build.MANUFACTURER))
            {
                holder.cloudRecordingLabels[i].setTypeface(amazonBodyTypeface);
            }
            else
            {
                holder.cloudRecordingLabels[i].setTypeface(mediumTypeface);
            }

            holder.cloudRecordingLabels[i].setText(cloudRecordingTime);


            if("Amazon".equals(Build.MANUFACTURER))
                holder.purchaseButtons[i].setTypeface(amazonBodyTypeface);
            else
                holder.purchaseButtons[i].setTypeface(boldTypeface);

            holder.purchaseButtons[i].setText(price);
        }

        String cameraLimit;

        // Key 1 uses the single-camera text, keys above 1 the up-to text with the count, and 0 or
        // less the unlimited text.
        Integer cameraMapKey = (Integer)priceGroupKeys.get(groupPosition);

        if(cameraMapKey.equals(1))
        {
            cameraLimit = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_camera);
        }
        else if(cameraMapKey > 1)
        {
            cameraLimit = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.up_to_value_cameras).
                    replace("%ld", String.valueOf(cameraMapKey));
        }
        else
        {
            cameraLimit = AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.my_plan_unlimited_cameras_text);
        }

        holder.cameraLabel.setText(cameraLimit);

        return convertView;
    }

	/**
	 * True when the event falls inside the plan's recording window; the boundary counts as inside.
	 * For example, with days "30" the window is 2,592,000,000 ms, so an event 10 days old is
	 * inside. ProductOption.plan must be numeric.
	 */
	public final boolean isWithinRecordingWindow(ProductOption subscription, long eventStartTime)
    {
        String recordingTime = subscription.plan;

        long recordingTimeLong = Long.parseLong(recordingTime);

        long recordingTimeInMilli = TimeUnit.DAYS.toMillis(recordingTimeLong);

        // An event in the future gives a negative difference and so counts as inside the window.
        long eventDiff = System.currentTimeMillis() - eventStartTime;

        if(eventDiff <= recordingTimeInMilli)
            return true;

        return false;
    }

    /**
     * Posts a purchase or restore to the payment server on its own thread. When the reply carries
     * accountInfo it reloads the account and calls the callback with the saved sku and provider.
     * Any failure, including a missing reply, waits 20 seconds and starts a new uploader with the
     * same data.
     */
    public static class PurchaseUploader implements Runnable {

        public String productId;
        public String receiptData;
        public PurchaseSavedCallback callback;

        public String amazonUserId;
        public String amazonMarketplace;
        public String purchaseType;

        public PurchaseUploader(String productId, String receiptData, String amazonUserId, String amazonMarketplace, String type, PurchaseSavedCallback callback) {
            this.productId = productId;
            this.receiptData = receiptData;
            this.callback = callback;
            this.purchaseType = type;

            // Amazon identity is kept only when both parts are present, and the request body
            // includes it under the same condition.
            if((amazonUserId != null) && (amazonMarketplace != null))
            {
                this.amazonUserId = amazonUserId;
                this.amazonMarketplace = amazonMarketplace;
            }
        }

        @Override
        public void run() {

            String result = null;

            try
            {
                // Set before the upload so startCheckout and recordReceiptPurchase hold off until
                // a save callback clears it on the UI thread.
                isAccountUpdating = true;
                String uid = UserSession.instance.userId;
                String token = AccountManager.instance.authToken;
                String app_version = AppUtils.getAppVersionLabel();
                String url_simple = AccountManager.instance.paymentServer;
                // The device locale's country goes in the body, the same value the upgrades
                // request sends.
                String country = Locale.getDefault().getCountry();
                long time = System.currentTimeMillis()/1000;
                String app_version_encoded = URLEncoder.encode(app_version, "UTF-8");

                String provider = "android";

                if("Amazon".equals(Build.MANUFACTURER))
                {
                    provider = "amazon";
                }
                else if(!"Amazon".equals(Build.MANUFACTURER))
                {
                    provider = "android";
                }

                // Credentials and version travel in the query string, while the purchase itself
                // goes in the JSON body.
                String url_payment = url_simple + "/purchase?uid="+uid+"&token="+token+"&app_version="
                        +app_version_encoded+"&version="+ 1.2 +"&provider="+provider;

                JSONObject body = new JSONObject();
                body.put("country", country);
                body.put("productId", this.productId);
                body.put("receipt-data", this.receiptData);

                if((this.amazonUserId != null) && (this.amazonMarketplace != null)) {
                    body.put("amazonuserid", this.amazonUserId);
                    body.put("amazonmarketplace", this.amazonMarketplace);
                }

                body.put("time", time);
                body.put("version", 1.2);
                body.put("type", this.purchaseType);

                // A failed request leaves result null, so the JSON parse below throws and reaches
                // the retry path.
                result = PelvilorHttpClient.getBody(url_payment, "POST", body);
            } catch (Exception e) {
                // the response check below retries
            }

            try
            {
                AccountManager.instance.accountStatus.plan = AccountManager.instance.accountStatus.provider;

                JSONObject payment_result = (JSONObject)new JSONObject(result).get("result");

                if (payment_result.has("accountInfo")) {
                    JSONObject accountInfo2 = (JSONObject) payment_result.getJSONObject("accountInfo");

                    // Updates the shared account status from the reply before the callback runs,
                    // so updatePlanDetails in the callback shows the new plan.
                    AccountManager.instance.accountStatus.parseAccountData(accountInfo2, System.currentTimeMillis());

                    String provider = accountInfo2.getString("provider");

                    if (this.callback != null) {

                        String nameCurrent = accountInfo2.getString("name");
                        // Builds the sku the same way as toSubscriptionSkus. For example, server
                        // name "2_30" gives "2_30_sub", which matches the ProductOption.sku shown in the
                        // list.
                        String productName = nameCurrent + "_sub";
                        String currentSkuName = productName.toLowerCase();

                        // Both logins run on this uploader thread before the callback, which posts
                        // its own UI work.
                        AccountManager.instance.login();
                        UserSession.instance.login();

                        callback.onSubscriptionSaved(currentSkuName, provider);
                    }
                }
            } catch (Exception e) {
                // retry every 20 seconds until the server accepts the purchase

                try
                {
                    // Sleeps on the uploader thread, then hands the retry to a new thread so this
                    // one ends.
                    Thread.sleep(20000);
                } catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }

                Thread t = new Thread(new PurchaseUploader(productId, receiptData, amazonUserId, amazonMarketplace, purchaseType, callback));

                t.start();

            }
        }
    }

    /**
     * Called on the uploader thread with the lowercased sku of the server's current plan and its
     * provider.
     */
    public interface PurchaseSavedCallback
    {
        void onSubscriptionSaved(String skuName, String provider);
    }

    /**
     * Saves a Play purchase as "token,userId,sku,type,time" under purchaseDetails, then uploads it
     * unless an upload is already running, in which case the details stay stored and nothing else
     * happens. The callback refreshes the header, marks only the saved sku as owned, redraws the
     * list, drops the stored details and releases isAccountUpdating, all on the UI thread.
     */
    public final void recordPurchase(Purchase purchase, String type)
    {
        String productId = purchase.sku;
        String purchaseToken = purchase.token;

        // keep the purchase details until the server has accepted them
        SharedPreferences prefs = DeviceSettingsSync.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("purchaseDetails",purchaseToken+","+UserSession.instance.userId+","+productId+","+type+","+System.currentTimeMillis());
        editor.commit();

        if(!isAccountUpdating) {
            Thread t = new Thread(new PurchaseUploader(purchase.sku, purchase.token, null, null, type, new PurchaseSavedCallback() {
                @Override
                public void onSubscriptionSaved(final String skuName, String provider) {
                    ActivityMyPlan.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses the dialog that is open, such as the updating message.
                            ActivityMyPlan.this.dismissDialog();

                            try {
                                updatePlanDetails();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Only the saved sku counts as owned afterwards, so the previous
                            // plan's button becomes active again when the list is redrawn.
                            ownedSkus.clear();
                            ownedSkus.add(skuName);

                            populateSubscriptionList();

                            // The server now holds the purchase, so the stored copy is no longer
                            // needed.
                            clearPurchaseDetails();

                            isAccountUpdating = false;

                        }
                    });

                }
            }));
            t.start();
        }
    }

    /**
     * Amazon counterpart of recordPurchase; the stored line adds the Amazon user id and
     * marketplace, giving seven comma-separated fields. While another upload runs,
     * onAccountUpdateInProgress shows the waiting message and the details stay stored.
     */
    public final void recordReceiptPurchase(String productID, final Receipt receipt, UserData data, String type) {

        String receiptToken = receipt.getReceiptId();

        // keep the purchase details until the server has accepted them
        SharedPreferences prefs = DeviceSettingsSync.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("purchaseDetails",receiptToken+","+UserSession.instance.userId+","+productID+","+data.getUserId()+","+data.getMarketplace()+","+type+","+System.currentTimeMillis());
        editor.commit();

        if(!isAccountUpdating) {


            Thread t = new Thread(new PurchaseUploader(productID, receipt.getReceiptId(), data.getUserId(), data.getMarketplace(), type, new PurchaseSavedCallback() {
                @Override
                public void onSubscriptionSaved(final String skuName, String provider) {
                    ActivityMyPlan.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMyPlan.this.dismissDialog();

                            try {
                                updatePlanDetails();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // ownedSkus is assigned only by UpgradesFetchTask, so it can still be
                            // null when this callback runs.
                            if (ownedSkus != null) {
                                ownedSkus.clear();
                                ownedSkus.add(skuName);
                            }
                            populateSubscriptionList();

                            clearPurchaseDetails();

                            isAccountUpdating = false;

                            // The receipt is reported fulfilled only after the server saved it and
                            // the screen was updated; while uploads keep failing it stays
                            // unfulfilled.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                    });

                }
            }));
            t.start();
        }
        else
        {
            onAccountUpdateInProgress();
        }
    }

    /**
     * An Amazon purchase arrived while an earlier one is still being saved: it stays stored, and
     * the user is told the account is being updated, as startCheckout does.
     */
    public final void onAccountUpdateInProgress()
    {
        Analytics.logPopupView("plan_updating_account_p");
        showDialog(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.updating_your_account), AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.account_updating_please_wait), 0);
    }

    /**
     * Starts a purchase of the plan unless an upload is in progress. It logs the selection, then
     * on Play devices refreshes owned purchases and picks one case: a plan isPaypalPlan accepts
     * (confirm, then buy without replacing), a plan isApplePlan or isAmazonProvider accepts
     * (message only), owned subscriptions (buy replacing them), or a plain new purchase.
     */
    public final void startCheckout(ProductOption subscription)
    {
        final String productId = subscription.sku;

        Bundle params = new Bundle();
        params.putString("item_id", productId);
        Analytics.logEvent("begin_checkout", params);

        JSONObject ui = new JSONObject();
        ui = MetadataQueue.EventFactory.wrapEvent("ui", new JSONObject());
        try {
            JSONObject ui_section = ui.getJSONObject("value");
            ui_section.put("action", "store_select_product");
            ui_section.put("productId", subscription.sku);
        } catch (JSONException e) {
            e.getMessage();
        }
        ActivityMyPlan.this.getRecorder().addEvent(ui, true);

        selectedProductId = subscription.sku;

        if(!isAccountUpdating) {

            try
            {

                if(!"Amazon".equals(Build.MANUFACTURER))
                {
                    iabHelper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener() {

                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) {
                                try {
                                    inventory = inv;

                                    boolean currentSubAvailable = false;

                                    List<String> currentSkuList = new ArrayList<String>();

                                    // Owned skus collected here are passed to launchPurchaseFlow
                                    // as the subscriptions the new one replaces.
                                    for (int counter = 0; counter < productIds.size(); counter++) {
                                        String currentSku = productIds.get(counter) + "_sub";

                                        if (inventory.purchases.containsKey(currentSku.toLowerCase())) {
                                            currentSkuList.add(currentSku.toLowerCase());
                                            currentSubAvailable = true;
                                        }

                                    }

                                    // The provider checks come first, so a provider match takes
                                    // precedence over owned Play subscriptions.
                                    if (isPaypalPlan(isFreePlan)) {
                                        Analytics.logPopupView("plan_existing_paypal_p");
                                        showDialogWithListener(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.to_change_your_subscription), AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.continue_stop_subscription_replace), 9, new MessageDialog.DismissCallback() {
                                            @Override
                                            public void onResult(int alertType) {

                                                if (alertType == 0) {
                                                    try {
                                                        iabHelper.launchPurchaseFlow(ActivityMyPlan.this, // calling activity
                                                                productId, // product ID
                                                                "subs", // subscription type (auto replenishing)
                                                                null,
                                                                PURCHASE_PLAN, // request code
                                                                ActivityMyPlan.this.purchaseFinishedListener,// purchase finished listener
                                                                UserSession.instance.userId // developerPayload
                                                        );
                                                    } catch (IabHelper.IabException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            public void onCancelled() {
                                            }
                                        });
                                    } else if (isApplePlan()) {
                                        Analytics.logPopupView("plan_existing_apple_p");
                                        showDialog(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.to_change_your_subscription), AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.my_plan_existing_apple_subscription_text), 10);
                                    } else if (isAmazonProvider()) {
                                        Analytics.logPopupView("plan_existing_amazon_p");
                                        showDialog("To change your subscription", "Please cancel your Amazon subscription before purchasing a Google Play subscription", 10);
                                    } else if (currentSubAvailable) {
                                        // replace the subscriptions the user already owns
                                        iabHelper.launchPurchaseFlow(ActivityMyPlan.this, // calling activity
                                                productId, // product ID
                                                "subs", // subscription type (auto replenishing)
                                                currentSkuList,
                                                PURCHASE_PLAN, // request code
                                                ActivityMyPlan.this.purchaseFinishedListener,// purchase finished listener
                                                UserSession.instance.userId // developerPayload
                                        );
                                    } else {
                                        iabHelper.launchPurchaseFlow(ActivityMyPlan.this, // calling activity
                                                productId, // product ID
                                                "subs", // subscription type (auto replenishing)
                                                null,
                                                PURCHASE_PLAN, // request code
                                                ActivityMyPlan.this.purchaseFinishedListener,// purchase finished listener
                                                UserSession.instance.userId // developerPayload
                                        );
                                    }

                                } catch (Exception e) {
                                    e.toString();
                                }

                            } else {
                                result.toString();
                            }

                        }
                    });
                }
                else if("Amazon".equals(Build.MANUFACTURER))
                {
                  // isAmazonUserLoggedIn is set only by onUserDataSuccess, after getUserData
                  // succeeds.
                  if(isAmazonUserLoggedIn)
                  {
                      // Same provider checks as the Play branch, except the "android" provider
                      // blocks instead of the Amazon one; PurchasingService.purchase answers
                      // through the registered listener, which leads to verifyPurchase.
                      if(isPaypalPlan(isFreePlan)) {
                          Analytics.logPopupView("plan_existing_paypal_p");
                          showDialogWithListener(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.to_change_your_subscription), AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.continue_stop_subscription_replace), 9, new MessageDialog.DismissCallback() {
                              @Override
                              public void onResult(int alertType) {

                                  if(alertType == 0) {
                                      RequestId amazonPurchaseRequestId = PurchasingService.purchase(productId);
                                  }
                              }

                              public void onCancelled() {

                              }
                          });
                      } else if(isApplePlan()){
                          Analytics.logPopupView("plan_existing_apple_p");
                          showDialog(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.to_change_your_subscription), "Please cancel your Apple subscription before purchasing an Amazon subscription" ,10);
                      } else if(AccountManager.instance.accountStatus.provider.equals("android")){
                          Analytics.logPopupView("plan_existing_android_p");
                          showDialog("To change your subscription", "Please cancel your Google Play subscription before purchasing an Amazon subscription",10);
                      } else {
                          RequestId amazonPurchaseRequestId = PurchasingService.purchase(productId);
                      }
                  } else {
                      // isAmazonUserLoggedIn stays false until onUserDataSuccess runs, so this
                      // prompt shows until user data has arrived.
                      showDialog("Login to Amazon", "Please login to Amazon to continue",10);
                  }
                }

            } catch (Exception e) {
                e.toString();
            }
        }
        else
        {
            Analytics.logPopupView("plan_updating_account_p");
            showDialog(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.updating_your_account), AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.account_updating_please_wait), 0);
        }
    }

    /**
     * True for the provider tested first, and for the text "null" when the account is not on the
     * free plan; for example provider "null" with isFreePlan false gives true.
     */
    public final boolean isPaypalPlan(boolean isFreePlan)
    {
        String provider = AccountManager.instance.accountStatus.provider;

        if(provider.equals("paypal"))
            return true;

        if(provider.equals("null") && !isFreePlan)
            return true;

        return false;
    }

    public final boolean isAmazonProvider()
    {
        String provider = AccountManager.instance.accountStatus.provider;

        if(provider.equals("amazon"))
            return true;

        return false;
    }

    public final boolean isApplePlan()
    {
        String provider = AccountManager.instance.accountStatus.provider;

        if(provider.equals("apple") || provider.equals("apple_group"))
            return true;

        return false;
    }

    /**
     * Exact, case-sensitive match, so "free" gives false.
     */
    public final boolean isFreeName(String name){

        if(name.equals("Free")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the upgrade list and the current plan from the payment server in the background,
     * then reports to the listener on the UI thread through onPostExecute.
     */
    public class UpgradesFetchTask extends AsyncTask<String, Void, Boolean>
    {
        public LoginTasks.LoginCallback resultListener;

        public UpgradesFetchTask(LoginTasks.LoginCallback resultListener)
        {
            this.resultListener = resultListener;
        }

        /**
         * Returns true when the fetch failed and false when it succeeded. The value goes straight
         * to LoginTasks.LoginCallback.onResult(failed), so inverting it would run the error path on
         * success.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = false;

            try {
                String uid = UserSession.instance.userId;
                String token = AccountManager.instance.authToken;
                String country = Locale.getDefault().getCountry();
                String url_upgrades = AccountManager.instance.paymentServer + "/upgrades?uid=" + uid + "&token=" + token + "&country=" + country + "&version=" + 1.2;

                String result_s = PelvilorHttpClient.getBody(url_upgrades, "GET", new String());

                JSONObject response = new JSONObject(result_s);

                JSONObject upgrades_json = (JSONObject) response.get("result");

                // New lists replace the fields on the background thread; the listener reads them
                // only after onPostExecute.
                productIds = new ArrayList<String>();
                ownedSkus = new ArrayList<String>();

                if (upgrades_json.has("upgrades")) {
                    JSONArray products_json = upgrades_json.getJSONArray("upgrades");

                    for (int counter = 0; counter < products_json.length(); counter++) {
                        JSONObject product = products_json.getJSONObject(counter);

                        String product_id = product.getString("id");

                        // Dropping ids containing "366" here keeps productIds and skuList aligned,
                        // since toSubscriptionSkus skips the same ids.
                        if (!product_id.contains("366"))
                            productIds.add(product_id);
                    }
                }

                if (upgrades_json.has("accountInfo")) {
                    JSONObject accountInfo = (JSONObject) upgrades_json
                            .getJSONObject("accountInfo");

                    // The provider written here is what isPaypalPlan, isApplePlan and
                    // isAmazonProvider read in startCheckout.
                    AccountManager.instance.accountStatus.provider = accountInfo.getString("provider");

                    String nameCurrent = accountInfo.getString("name");

                    isFreePlan = isFreeName(nameCurrent);

                    // The current plan name plus "_sub", lowercased, marks that plan's button as
                    // owned; for example "2_30" gives "2_30_sub".
                    String currentSkuName = nameCurrent + "_sub";

                    currentSkuName = currentSkuName.toLowerCase();

                    ownedSkus.add(currentSkuName);
                }

                result = false;

            } catch (Exception e) {
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            resultListener.onResult(result);
        }
    }

    /**
     * Clearing isResumed makes showSetupError skip its dialog while the screen is hidden.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();

        isResumed = false;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each resume on Amazon asks for user data again, and onUserDataSuccess then asks for
        // purchase updates, so every resume also checks for purchases.
        if(amazonStore != null && "Amazon".equals(Build.MANUFACTURER))
        {
            PurchasingService.getUserData();
        }

        isResumed = true;

    }

    /**
     * Views of one plan card; the arrays hold one entry per plan in the group, in list order.
     */
    public class PlanViewHolder {

        public View[] subscriptionViews;
        public TextView cameraLabel;
        public TextView[] cloudRecordingLabels;
        public Button[] purchaseButtons;
        public LinearLayout detailHolder;
    }

    /**
     * Rebuilds both columns from plansByCameraCount, one card per group in key order, and does
     * nothing while the map is null. It then marks the inventory loaded and shows the list if
     * showPlansWhenReady asked for it earlier.
     */
    public final void populateSubscriptionList()
    {
        if(plansByCameraCount != null) {

            priceGroupKeys = new ArrayList(plansByCameraCount.keySet());

            subscriptionList.removeAllViewsInLayout();

            if (subscriptionList2 != null)
                subscriptionList2.removeAllViewsInLayout();

            // alternate between the two columns when the second one exists
            boolean left = true;
            for (int i = 0; i < plansByCameraCount.size(); i++) {

                View view = getSubscriptionView(i, null, null);
                // Cards alternate left, right, left when the second column exists; without it,
                // left stays false after each add and every card goes to the first list.
                if (subscriptionList2 != null && !left) {
                    subscriptionList2.addView(view);
                    left = true;
                } else {
                    subscriptionList.addView(view);
                    left = false;
                }

                // some sort of margin
                if (i < plansByCameraCount.size()) {
                    // The condition holds on every pass, so a 30-pixel spacer follows each card.
                    LinearLayout spaceBetweenRestoreAndPurchasesList;
                    spaceBetweenRestoreAndPurchasesList = new LinearLayout(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            30);
                    spaceBetweenRestoreAndPurchasesList.setLayoutParams(layoutParams);


                    // The spacer goes into the column that just received a card, because left was
                    // flipped right after that add.
                    if (left)
                        subscriptionList2.addView(spaceBetweenRestoreAndPurchasesList);
                    else
                        subscriptionList.addView(spaceBetweenRestoreAndPurchasesList);
                }
            }

            isInventoryLoaded = true;


            if (this.pendingShowPlans) {
                showPlanList();
                this.pendingShowPlans = false;
            }
        }
    }

    /**
     * Hides the progress views and anchors the links below the list; the wide landscape test
     * matches the one in onCreate, the only case in which bottomLayout and subscriptionListHolder
     * were looked up.
     */
    public final void showPlanList()
    {
        fetchingText.setVisibility(View.GONE);
        subscriptionProgress.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(AccountManager.instance.screenWidthDp >= 720 && ActivityMyPlan.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.addRule(RelativeLayout.BELOW, subscriptionListHolder.getId());
            bottomLayout.setLayoutParams(params);
        } else {
            params.addRule(RelativeLayout.BELOW, subscriptionList.getId());
            manageSubscriptionText.setLayoutParams(params);
        }

        scrollView.setVisibility(View.VISIBLE);

        subscriptionList.setVisibility(View.VISIBLE);
        if(subscriptionList2 != null)
            subscriptionList2.setVisibility(View.VISIBLE);


    }

    /**
     * Logs the request, then shows the list at once if it is loaded; otherwise it leaves the
     * progress views showing and sets pendingShowPlans for populateSubscriptionList.
     */
    public void showPlansWhenReady()
    {
        Analytics.logButtonClick("plan_continue_b");
        ActivityMyPlan.this.getRecorder().addEvent(MetadataQueue.EventFactory.uiEvent("store_intro_button"), true);

        if(isInventoryLoaded)
        {
            showPlanList();
        } else {
            pendingShowPlans = true;

            fetchingText.setVisibility(View.VISIBLE);
            subscriptionProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static helpers that forward to the given instance's methods.
     */
    public static void purchaseFromReceiptFor(ActivityMyPlan context, String productId, Receipt receiptData, UserData userData, String type)
    {
        context.recordReceiptPurchase(productId, receiptData, userData, type);
    }

    public static void startCheckoutFor(ActivityMyPlan context, ProductOption subscription)
    {
        context.startCheckout(subscription);
    }

    public static List toSubscriptionSkusFor(ActivityMyPlan context, List productIds)
    {
        return context.toSubscriptionSkus(productIds);
    }

    /**
     * Takes the Amazon manager's groups as they are, so the card order is that map's iteration
     * order.
     */
    @Override
    public void onProductDataSuccess() {
        plansByCameraCount = this.amazonStore.productGroups;

        populateSubscriptionList();
    }

    /**
     * Each failure schedules one more request a second later with the saved skus, so requests
     * repeat for as long as they fail.
     */
    @Override
    public void onProductDataFailure() {
        /* Give amazon some time to catch up with your request and THEN get product data */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PurchasingService.getProductData(productSkus);
            }

        }, 1000);
    }

    /**
     * Marks the user as logged in for startCheckout and asks for purchase updates without a reset;
     * restore and onResume reach purchases through this step.
     */
    @Override
    public void onUserDataSuccess() {
        isAmazonUserLoggedIn = true;
        PurchasingService.getPurchaseUpdates(false);
    }


    /**
     * Clears the login flag and asks again after a second, repeating for as long as the request
     * fails.
     */
    @Override
    public void onUserDataFailure() {
        isAmazonUserLoggedIn = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PurchasingService.getUserData();
            }
        }, 1000);
    }

    @Override
    public void onPurchaseUpdatesFailure() {
        /* Give amazon some time to catch up with your request and THEN get purchase data */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PurchasingService.getPurchaseUpdates(false);
            }
        }, 1000);
    }

    @Override
    public void onInvalidSku() {
        showDialog("Purchase Error", "This product is currently unavailable", 0);
    }

    @Override
    public void onAlreadyPurchased() {
        showDialog("Purchase Error", "This product has already been purchased on this account", 0);
    }

    /**
     * Amazon receipts that passed AmazonPurchaseManager.verifyReceipt, from a purchase or from
     * purchase updates, are stored and uploaded like a new purchase.
     */
    @Override
    public void verifyPurchase(String sku, Receipt receipt, UserData userData) {
        purchaseFromReceiptFor(this, sku, receipt, userData, "new");
    }

    @Override
    public void onReset() {
        // AmazonPurchaseManager never asks the screen to reset
    }
}
