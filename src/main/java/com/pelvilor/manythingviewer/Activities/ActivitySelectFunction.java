/*
 * Main menu screen whose options, logos and styling depend on whether the signed-in account is an
 * installer account and on a flavor string compared against reseller names. Each menu entry is a
 * field that pairs a label with a Runnable; onCreate chooses which fields go into the
 * CustomListAdapter2, and most of the Runnables log an Analytics click and start another activity.
 * The red camera button checks camera permissions first and either opens the camera or asks for
 * them, with onRequestPermissionsResult and showPermissionSettingsDialog handling refusals.
 * onResume recolours the visible rows and logs the user out whenever
 * AccountManager.instance.sendEmails is set.
 */
package com.pelvilor.manythingviewer.Activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu1;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.InstallerTutorialActivity;
import com.pelvilor.manythingviewer.Activities.InstallerScreens.TutorialTextUtils;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.CustomListAdapter2;
import com.pelvilor.manythingviewer.PelvilorViewerResourceIds;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public class ActivitySelectFunction extends BaseActivity {
    private static final String TAG = ActivitySelectFunction.class.getSimpleName();
    // Request code for the camera permission request
    private final int permissionRequestCode = 0;
    /**
     * Kept as a field so onResume can recolour its rows; it stays null when onCreate returns early
     * for the portrait switch, which is why onResume checks it.
     */
    private ListView optionList;
    /**
     * Every menu label is resolved through PelvilorApplication.getAppContext() instead of the
     * activity, because field initializers run during construction, before the activity has its
     * own resources; the Runnables only use ActivitySelectFunction.this when tapped.
     */
    private CustomListAdapter2.ListItem myPlanItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.my_plan), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_my_plan_b");
            Intent startMyPlan = new Intent(ActivitySelectFunction.this, ActivityMyPlan.class);
            Bundle upgradeMessage = new Bundle();
            String upgradeMessageCode = "User selected My Plan from menu";
            // ActivityMyPlan receives a fixed reason text under the UpgradeReason key, marking the
            // menu as where it was opened from.
            upgradeMessage.putString("UpgradeReason", upgradeMessageCode);
            startMyPlan.putExtras(upgradeMessage);
            startActivity(startMyPlan);
        }
    });
    private CustomListAdapter2.ListItem supportItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.support_and_tutorials), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_support_tutorials_b");
            startActivity(new Intent(ActivitySelectFunction.this, ActivitySupportTutorials.class));
        }
    });
    private CustomListAdapter2.ListItem accountItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.account_and_support), new Runnable() {

        @Override
        public final void run() {
            // No Analytics click is logged for this entry, unlike most menu entries.
            startActivity(new Intent(ActivitySelectFunction.this, ActivityAccount.class));
        }
    });
    private CustomListAdapter2.ListItem accessoriesItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.accessories), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_accessories_b");
            // Only the integer type extra tells this launch apart from the IFTTT, terms and
            // privacy entries, which open the same ActivityWebScreens with 7, 1 and 18.
            startActivity(new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", 6));
        }
    });
    private CustomListAdapter2.ListItem iftttItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.ifttt), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_ifttt_b");
            startActivity(new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", 7));
        }
    });
    private CustomListAdapter2.ListItem tellAFriendItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.tell_a_friend), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_tell_a_friend_b");
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            // The subject starts with the signed-in account's email followed by a space, then the
            // localized subject text.
            sendIntent.putExtra("android.intent.extra.SUBJECT", AccountManager.instance.email + " " + getString(R.string.activity_select_extra_subject));
            sendIntent.putExtra("android.intent.extra.TEXT", getString(R.string.look_at_this_app) + "\n" + getString(R.string.activity_select_extra_text_2));
            // Wrapping the send intent in a chooser with an empty title makes the user pick the
            // sharing app each time, with no remembered default.
            startActivityNoTransition(Intent.createChooser(sendIntent, ""));
        }
    });
    /**
     * Only listed for non-installer accounts when AppConstants.enableSync is set; it opens
     * discovery directly, without the setAccount call that manageCamerasItem makes first.
     */
    private CustomListAdapter2.ListItem addCamerasItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.add_hikvision_cameras), new Runnable() {
        @Override public final void run() {
            startActivity(
                    new Intent(ActivitySelectFunction.this, ActivityIPCameraDiscovery.class));
        }
    });
    private CustomListAdapter2.ListItem workForUsItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.work_for_pelvilor), new Runnable() {

        @Override
        public final void run() {
            // Listed only when AppConstants.enableAnalytics is true.
            Analytics.logButtonClick("menu_work_pelvilor_b");
            startActivity(new Intent(ActivitySelectFunction.this, ActivityWorkForPelvilor.class));
        }
    });
    
    private CustomListAdapter2.ListItem manageCamerasItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.manage_cameras), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_manage_cameras");
            // setAccount(getCurrentAccount()) runs before managementType is read, so the branch is
            // decided after that call; a null managementType counts as non-installer and leads to
            // camera discovery.
            AccountManager.instance.setAccount(AccountManager.instance.getCurrentAccount());
            if (AccountManager.instance.managementType != null && AccountManager.instance.managementType.equals("i")) {
                // The installer menu is opened from here and from installDvrItem, and the two
                // differ only in this notifications flag: false here, true there.
                AccountManager.instance.notifications = false;
                // start the installer activity
                Intent buttonSelectInstaller = new Intent(ActivitySelectFunction.this, ActivityInstallerManagerMenu1.class);
                startActivity(buttonSelectInstaller);
            } else {
                //start the camera discovery activity
                Intent buttonSelectManager = new Intent(ActivitySelectFunction.this, ActivityIPCameraDiscovery.class);
                startActivity(buttonSelectManager);
            }
        }
    });
    
    
    private CustomListAdapter2.ListItem installDvrItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.install_dvr), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_install_dvr");
            AccountManager.instance.setAccount(AccountManager.instance.getCurrentAccount());
            if (AccountManager.instance.managementType != null && AccountManager.instance.managementType.equals("i")) {
                AccountManager.instance.notifications = true;
                // start the installer activity
                Intent buttonSelectInstaller = new Intent(ActivitySelectFunction.this, ActivityInstallerManagerMenu1.class);
                startActivity(buttonSelectInstaller);
            } else {
                //start the DVR intro activity
                Intent buttonSelectManager = new Intent(ActivitySelectFunction.this, ActivityAddDVRIntro.class);
                startActivity(buttonSelectManager);
            }
        }
    });
    
    private CustomListAdapter2.ListItem installerIntroItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.installer_intro), new Runnable() {

        @Override
        public final void run() {
            Analytics.logButtonClick("menu_installer_intro");
            // Only listed for installer accounts, and only when
            // TutorialTextUtils.isEnglishTutorialLocale() holds.
            Intent buttonSelectInstaller = new Intent(ActivitySelectFunction.this, InstallerTutorialActivity.class);
            startActivity(buttonSelectInstaller);
        }
    });
    
    private CustomListAdapter2.ListItem termsItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.terms), new Runnable() {
        @Override
        public final void run() {
            // Each test compares the fixed flavor text "main" against a reseller name, so none
            // match and the type resolves to the fallback 1; the managementType check inside the
            // pro branch is never evaluated.
            int webviewType = (("main").equals("reseller_a") ? 14 :
                    ("main").equals("reseller_b") ? 12 :
                    ("main").equals("pro") ? AccountManager.instance.managementType.equals("i") ? 17 : 16 :
                    ("main").equals("reseller_c") ? 23 :
                    ("main").equals("reseller_d") ? 24 :
                    ("main").equals("reseller_e") ? 27 :
                    1);
            Analytics.logButtonClick("support_terms_b");
            startActivity(new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", webviewType));
        }
    });
    
    private CustomListAdapter2.ListItem privacyItem = new CustomListAdapter2.ListItem(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.privacy_policy), new Runnable() {
        @Override
        public final void run() {
            // Same chain as the terms entry with privacy numbers; with "main" every test fails and
            // 18 is sent.
            int webviewType = (("main").equals("reseller_a") ? 20 :
                    ("main").equals("reseller_b") ? 19 :
                    ("main").equals("pro") ? AccountManager.instance.managementType.equals("i") ? 22 : 21 :
                    ("main").equals("reseller_c") ? 25 :
                    ("main").equals("reseller_d") ? 26 :
                    ("main").equals("reseller_e") ? 28 :
                    18);
            Analytics.logButtonClick("support_privacy_b");
            startActivity(new Intent(ActivitySelectFunction.this, ActivityWebScreens.class).putExtra("type", webviewType));
        }
    });
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // enforcePortraitIfRequired is asked before super.onCreate, but super must run in every
        // case, because Android throws if an activity's onCreate skips it.
        boolean portraitEnforced = enforcePortraitIfRequired();
        super.onCreate(savedInstanceState);
        // When portrait had to be enforced, no layout, list or listeners are set up, and
        // optionList stays null.
        if (portraitEnforced) return;
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_function);
        defaultMode = 1;
        Analytics.logPageView("menu_v");
        optionList = (ListView) findViewById(R.id.optionList);
        // Two weights of the bundled font: 500 for the button labels, 300 for the version text.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
        Typeface museo_small = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
        TextView logoutText = (TextView) findViewById(R.id.logout);
        TextView viewerButtonText = (TextView) findViewById(R.id.viewerButtonText);
        ImageView kidsLogo = (ImageView) findViewById(R.id.kids);
        ImageView poweredByPelvilor = (ImageView) findViewById(R.id.poweredByPelvilor);
        findViewById(R.id.logo);
        
        TextView versionText = (TextView) findViewById(R.id.versionText);
        logoutText.setTypeface(tf);
        viewerButtonText.setTypeface(tf);
        versionText.setTypeface(museo_small);
        
        // Installer accounts get a grey version label to go with the grey background set further
        // down.
        if (AppUtils.isAccountInstaller()) versionText.setTextColor(Color.parseColor("#999999"));
        versionText.setText("6.6.0 a(446)");
        // show the logos that fit the device orientation and account type
        if (kidsLogo != null) {
            // Landscape always hides the kids logo and shows powered-by only for installers;
            // portrait shows exactly one of the two, powered-by for installers and kids for
            // everyone else.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                kidsLogo.setVisibility(View.INVISIBLE);
                if (AppUtils.isAccountInstaller()) {
                    poweredByPelvilor.setVisibility(View.VISIBLE);
                } else {
                    poweredByPelvilor.setVisibility(View.INVISIBLE);
                }
                
            } else {
                if (AppUtils.isAccountInstaller()) {
                    kidsLogo.setVisibility(View.INVISIBLE);
                    poweredByPelvilor.setVisibility(View.VISIBLE);
                } else {
                    kidsLogo.setVisibility(View.VISIBLE);
                    poweredByPelvilor.setVisibility(View.INVISIBLE);
                }
            }
        }
        
        // build the list of menu options
        ArrayList<CustomListAdapter2.ListItem> items = new ArrayList<>();
        
        // List order is display order. Installers get account, IFTTT, manage cameras, install DVR,
        // privacy and terms, plus the installer intro for English tutorial locales, so six or
        // seven rows.
        if (AppUtils.isAccountInstaller()) {
            items.add(accountItem);
            items.add(iftttItem);
            items.add(manageCamerasItem);
            items.add(installDvrItem);
            items.add(privacyItem);
            items.add(termsItem);      

            if (TutorialTextUtils.isEnglishTutorialLocale()) {
                items.add(installerIntroItem);
            }
            
        } else {
        	// Other accounts get five fixed rows, plus up to two more gated by AppConstants flags,
        	// so five to seven rows.
        	items.add(myPlanItem);
            items.add(supportItem);
            items.add(accessoriesItem);
            items.add(iftttItem);
            items.add(tellAFriendItem);
            if (AppConstants.enableSync) 
            	items.add(addCamerasItem);
            if (AppConstants.enableAnalytics) 
            	items.add(workForUsItem);
        }
        
        // Add the list items to the list of options
        CustomListAdapter2 adapter = new CustomListAdapter2(this, items);
        // The rows are fixed for this activity instance; nothing later in this class rebuilds the
        // adapter.
        optionList.setAdapter(adapter);
        
        TextView cameraButtonText = (TextView) findViewById(R.id.cameraButtonText);
        cameraButtonText.setTypeface(tf);
        
        RelativeLayout redCameraButton = (RelativeLayout) findViewById(R.id.redButton);
        redCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ActivitySelectFunction activity = ActivitySelectFunction.this;
                
                // When AppUtils.hasPermissions reports the camera permissions as held, the camera
                // opens at once.
                if (!(AppUtils.hasPermissions(activity, ActivityCamera.CAMERA_PERMISSIONS))) {
                    // Runtime requests exist only from API 23, and their answer arrives in
                    // onRequestPermissionsResult under permissionRequestCode; on older versions
                    // permissions come with installation, so the settings dialog is the only route
                    // left.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        android.support.v4.app.ActivityCompat.requestPermissions(activity,
                                ActivityCamera.CAMERA_PERMISSIONS, permissionRequestCode);
                    } else {
                        showPermissionSettingsDialog();
                    }
                    
                } else {
                    openCamera();
                }
            }
        });
        
        AppUtils.initHockeyApp(this);

        // Installer styling: grey background, an optional red camera button, the installer logo
        // shown in place of miniThing, and a dark grey list divider.
        if (AppUtils.isAccountInstaller()) {
            RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
            background.setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));

            // With camera support disabled, installers lose the red button entirely; GONE means it
            // also takes no layout space.
            if (!AppConstants.enableCamera) {
                RelativeLayout redButton = (RelativeLayout) findViewById(R.id.redButton);
                redButton.setVisibility(View.GONE);
            }
            
            ImageView miniThing = (ImageView) findViewById(R.id.miniThing);
            miniThing.setVisibility(View.GONE);
            
            ImageView logo = (ImageView) findViewById(R.id.installerLogo);
            logo.setVisibility(View.VISIBLE);
            
            boolean showLogo = false;

            // The logo URI is used only when it is non-null, non-empty and not the literal text
            // "null", which is treated like no logo.
            if (AccountManager.instance.installerLogo != null && !AccountManager.instance.installerLogo.isEmpty()) {
                if (!AccountManager.instance.installerLogo.equals("null")) {
                    DisplayImageOptions.Builder imageOptions = new DisplayImageOptions.Builder();
                    imageOptions.delayBeforeLoading(0);
                    // The image is cached in memory and on disk, so reopening the menu can reuse
                    // the loaded logo.
                    imageOptions.cacheInMemory(true);
                    imageOptions.cacheOnDisk(true);
                    ImageLoaderProvider.getImageLoader().displayImage(AccountManager.instance.installerLogo, logo, imageOptions.build());
                    showLogo = true;
                }
            } 
            
            // Only reseller_a has fallback artwork; for any other flavor, showLogo stays false
            // when no URI was usable.
            if (!showLogo){
            	if (("main").equals("reseller_a")){
	                logo.setImageDrawable(getResources().getDrawable(R.drawable.cctv_connect_logo));
	                showLogo = true;
	            } 
            }
            
            if (showLogo){
	            if (("main").equals("reseller_a")
	            	|| ("main").equals("reseller_d")
	            	|| ("main").equals("reseller_c")
	            	|| ("main").equals("reseller_e")
	            	){
	                // The logo is sized to a fifth of the screen height with twice that width:
	                // logoHeight = density * (heightPixels / density / 5). For example,
	                // heightPixels 1920 at density 3 gives dpHeight 640, a height of 384 px and a
	                // width of 768 px.
	                DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
	                float dpHeight = metrics.heightPixels / metrics.density;
	                new StringBuilder("dpHeight:").append(String.valueOf(dpHeight))
	                		.append(" heightPixels: ").append(String.valueOf(metrics.heightPixels))
	                		.append(" density: ").append(String.valueOf(metrics.density));

	                // Get width and height of logo container
	                float logoHeight = metrics.density * (dpHeight/5);
	                int logoWidth = (int) (2*logoHeight);
	            	logo.getLayoutParams().width = logoWidth;
	            	logo.getLayoutParams().height = (int) logoHeight;
	            	// The layout params were changed in place rather than set again, so
	            	// requestLayout is needed to apply the new size.
	            	logo.requestLayout();
	            }
            }
            
            RelativeLayout contButtonRelLayout = (RelativeLayout) findViewById(R.id.continueButton);
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contButtonRelLayout
                    .getLayoutParams();
            // Anchors the continue button under the installer logo so it follows the logo's size;
            // the params object is fetched, changed and then set back.
            params.addRule(RelativeLayout.BELOW, logo.getId());
            contButtonRelLayout.setLayoutParams(params);
            
            int dividerHeight = 2;
            // setDivider resets the divider height to the drawable's intrinsic height, so the 2 px
            // height has to be applied after it.
            optionList.setDivider(new ColorDrawable(getResources().getColor(R.color.pelvilor_dark_grey)));
            optionList.setDividerHeight(dividerHeight);
            
        }


        // Reseller flavors replace the powered-by choice made earlier with a drawable looked up by
        // name; with "main" this block is skipped.
        if (("main").equals("reseller_a") ||
        		("main").equals("reseller_d") ||
        		("main").equals("reseller_c")  ||
        		("main").equals("reseller_e")){

			boolean showPoweredByLogo = false;
			// Looks up a static int field named id_<distributorId>_powered, for example
			// id_42_powered for distributor 42; any result not above zero counts as missing, and
			// the installer id is then tried the same way.
			int logoResourceId = AppUtils.getStaticIntField("id_" + AccountManager.instance.distributorId + "_powered", PelvilorViewerResourceIds.DrawableResourceIds.class);
			if (logoResourceId > 0) {
				showPoweredByLogo = true;
			} else {
				logoResourceId = AppUtils.getStaticIntField("id_" + AccountManager.instance.installerId + "_powered", PelvilorViewerResourceIds.DrawableResourceIds.class);
				if (logoResourceId > 0) {
					showPoweredByLogo = true;
				}
			}

			// Without a match the powered-by view is hidden, which overrides the orientation rules
			// applied earlier.
			if (showPoweredByLogo) {
				if (poweredByPelvilor != null) {
					poweredByPelvilor.setVisibility(View.VISIBLE);
					poweredByPelvilor.setImageDrawable(getBaseContext().getResources().getDrawable(logoResourceId));
				}
			} else {
				if (poweredByPelvilor != null) {
					poweredByPelvilor.setVisibility(View.INVISIBLE);
				}
			}
        }

        // Button colours are applied last, after every visibility change: continue gets the
        // default colour, while the red and logout buttons get fixed ones.
        AppUtils.applyDefaultButtonColor(((RelativeLayout)findViewById(R.id.continueButton)));
	  	AppUtils.applyButtonColor(((RelativeLayout)findViewById(R.id.redButton)), Color.parseColor("#e02d17"));	
	  	AppUtils.applyButtonColor(((RelativeLayout)findViewById(R.id.logoutButton)), Color.parseColor("#424244"));
    }

    /**
     * Shared by the camera button and the granted-permission path. It sets
     * BaseActivity.skipNextStop before leaving, as launchDeviceList does, and passes type 1 to
     * ActivityCamera.
     */
    final void openCamera() {
        Analytics.logButtonClick("menu_camera_b");
        BaseActivity.skipNextStop = true;
        startActivity(new Intent(this, ActivityCamera.class).putExtra("type", 1));
    }

    @Override
    public void onBackPressed() {
        // Only logs the press; super.onBackPressed is not called, so Back does not close this
        // menu.
        Analytics.logButtonClick("menu_back_b");
    }

    /**
     * Public with a single View argument, the signature Android requires for a method named in a
     * layout's onClick attribute. It calls AppUtils.logOut with the application context before
     * showing the welcome screen, and does not finish this activity.
     */
    public void logOut(View view) {
        Analytics.logButtonClick("menu_log_out_b");
        AppUtils.logOut(getApplicationContext());
        startActivity(new Intent(this, ActivityWelcomeScreen.class));
    }

    /**
     * Opens ActivitySelectUser, whose Back handling starts this menu again.
     */
    public void launchDeviceList(View view) {
        Analytics.logButtonClick("menu_viewer_b");
        BaseActivity.skipNextStop = true;
        startActivity(new Intent(this, ActivitySelectUser.class));
    }

    final void showPermissionSettingsDialog() {
        // The camera permissions were not granted; offer to open the app settings.
        MessageDialog.DismissCallback callback = new MessageDialog.DismissCallback() {
            @Override
            public final void onResult(int result) {
                // Only a dialog result of 0 opens the system app-details settings for this
                // package; any other result just closes the dialog.
                if (result == 0) {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        };
        showDialogWithListener(
                AppUtils.getStringOrEmpty(
                        this,
                        R.string.activity_select_permissions_required_title),
                AppUtils.getStringOrEmpty(
                        this,
                        R.string.activity_select_permissions_required_text),
                15, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (optionList != null) {
            // The loop runs to the adapter count, but getChildAt only returns views that are
            // currently laid out, indexed from the first visible row, so rows outside that range
            // come back null and are skipped.
            for (int ii = 0; ii < optionList.getCount(); ii++) {
                
                if (optionList.getChildAt(ii) != null) {
                    // Installer rows get the grey background, all others orange.
                    if (AppUtils.isAccountInstaller())
                        optionList.getChildAt(ii).setBackgroundColor(
                                PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey_background));
                    else
                        optionList.getChildAt(ii).setBackgroundColor(
                                PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_orange));
                }
            }
        }
        
        // Checked on every resume: when AccountManager.instance.sendEmails is set, the user is
        // logged out and sent to the welcome screen, as logOut does but without logging a click.
        if (AccountManager.instance.sendEmails) {

            AppUtils.logOut(getApplicationContext());
            startActivity(new Intent(this, ActivityWelcomeScreen.class));
            
        }
    }
    
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Both permissions must be granted. The length check also covers a cancelled request,
            // which delivers an empty result array.
            if (grantResults.length > 1 && 
            		grantResults[0] == PackageManager.PERMISSION_GRANTED && 
            			grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (!shouldShowRequestPermissionRationale(ActivityCamera.CAMERA_PERMISSIONS[0]) ||
                    !shouldShowRequestPermissionRationale(ActivityCamera.CAMERA_PERMISSIONS[1])) {
                // Reached when either permission can no longer show a rationale, which includes
                // the case where the user chose not to be asked again, so the settings route is
                // offered; any other refusal leaves the menu as it is.
                showPermissionSettingsDialog();
            }
        } 
    }

}
