/*
 * Builds the Tools menu as a list of options, each pairing a label with a Runnable that the
 * OptionListAdapter runs when the row is chosen. The camera and DVR options refresh the account
 * info and then branch on the account type "i", going to the installer menu with the Settings
 * install flags set, or to a self-install screen otherwise. onCreate assembles the list and adds
 * the subscriber option only for installer accounts. onResume repaints the visible rows orange.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.shared.util.Utils;
import app.shared.viewer.activities.BaseActivity;
import app.shared.viewer.adapters.OptionListAdapter;
import app.shared.viewer.core.Analytics;
import app.shared.viewer.core.Settings;
import app.shared.viewer.views.HeaderBar;

import com.pelvilor.manythingviewer.Activities.InstallerManager.ActivityInstallerManagerMenu2;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

public class ActivityTools extends BaseActivity {

    public ListView optionList;

    /**
     * Field initializers run when the activity object is constructed, before onCreate, so labels
     * are resolved through the application context rather than this activity.
     */
    public OptionListAdapter.Option installCamerasOption = new OptionListAdapter.Option(Utils.getString(PelvilorApplication.appContext,R.string.install_ip_cameras), new Runnable() {
        @Override
        public void run() {

            Analytics.logEvent("tools_manage_cameras");

            // Account info is refreshed here so the accountType check below reads the fetched
            // value and not a stale one.
            Settings.instance.setAccountInfo(Settings.instance.fetchAccountInfo());

            String vBody = Settings.instance.accountType;

            if(vBody != null && vBody.equals("i"))
            {
                // Both flags false marks this installer-menu launch as a camera install;
                // installDvrOption sets installingDvr true for the same screen.
                Settings.instance.installingDvr = false;
                Settings.instance.installingAdapter = false;
                Intent activityInstaller = new Intent(ActivityTools.this, ActivityInstallerManagerMenu2.class);
                startActivity(activityInstaller);
            }
            else
            {
                Intent activityCameraDiscovery = new Intent(ActivityTools.this, ActivityIPCameraDiscovery.class);
                startActivity(activityCameraDiscovery);
            }
        }
    });

    public OptionListAdapter.Option installDvrOption = new OptionListAdapter.Option(Utils.getString(PelvilorApplication.appContext,R.string.install_dvr_nvr), new Runnable() {
        @Override
        public void run() {

            Analytics.logEvent("tools_install_dvr");

            Settings.instance.setAccountInfo(Settings.instance.fetchAccountInfo());

            String vBody = Settings.instance.accountType;

            if(vBody != null && vBody.equals("i"))
            {
                Settings.instance.installingDvr = true;
                Settings.instance.installingAdapter = false;
                Intent activityInstaller = new Intent(ActivityTools.this, ActivityInstallerManagerMenu2.class);
                startActivity(activityInstaller);
            }
            else
            {
                Intent activityInstaller = new Intent(ActivityTools.this, ActivityAddDVRIntro.class);
                startActivity(activityInstaller);
            }
        }
    });

    public OptionListAdapter.Option speedTestOption = new OptionListAdapter.Option(Utils.getString(PelvilorApplication.appContext,R.string.speed_test), new Runnable() {
        @Override
        public void run() {
            Analytics.logEvent("tools_speed_test");

            // The static flag is set before startActivity so it is already in place when the
            // survey activity starts.
            ActivitySiteSurvey.launchedFromTools = true;

            startActivity(new Intent(ActivityTools.this, ActivitySiteSurvey.class));
        }
    });

    public OptionListAdapter.Option addSubscriberOption = new OptionListAdapter.Option(Utils.getString(PelvilorApplication.appContext, R.string.add_subscriber), new Runnable() {
        @Override
        public void run() {
            // The target web screen is chosen by the integer "type" extra.
            Intent ai = new Intent(ActivityTools.this, ActivityWebScreens.class).putExtra("type", 35);
            startActivity(ai);
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.logEvent("menu_back_b");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // When a redirect is due, super.onCreate still runs, as Android requires, but the layout
        // and list are never built, so optionList stays null.
        boolean redirect = shouldRedirect();

        super.onCreate(savedInstanceState);

        if (redirect) {
            return;
        }

        setContentView(R.layout.activity_tools);

        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);

        header.setMode(0);

        header.setTitle(getString(R.string.tools));

        optionList = (ListView) findViewById(R.id.optionList);
        boolean isInstaller = false;
        ArrayList<OptionListAdapter.Option> options = new ArrayList<>();

        options.add(installCamerasOption);
        options.add(installDvrOption);
        options.add(speedTestOption);

        // "i".equals(...) tolerates a null accountType; the subscriber option needs both account
        // type "i" and the ACCOUNT_IS_INSTALLER preference true, which defaults to false.
        if (("i".equals(Settings.instance.accountType) ? (Settings.instance.prefs.getBoolean("ACCOUNT_IS_INSTALLER", false)) : false)) {
            isInstaller = true;
        }

        if (isInstaller) {
            options.add(addSubscriberOption);
        }

        OptionListAdapter adapter = new OptionListAdapter(ActivityTools.this, options);

        optionList.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (optionList != null) {
            // getCount counts adapter items, but getChildAt only indexes row views currently
            // attached, so indexes past the visible rows return null and are skipped.
            for (int i = 0; i < optionList.getCount(); i++) {

                // reset every visible row to orange
                if (optionList.getChildAt(i) != null) {
                    optionList.getChildAt(i).setBackgroundColor(PelvilorApplication.appContext.getResources().getColor(R.color.pelvilor_orange));
                }
            }
        }
    }
}
