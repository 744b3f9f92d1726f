/*
 * Second installer step, where the user picks whose account the install is for. The header title
 * follows the notifications flag as on the first menu. The subscriber button opens the subscriber
 * list, while the own-account button jumps directly to setup and chooses the target screen from
 * the same flag.
 */
package com.pelvilor.manythingviewer.Activities.InstallerManager;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityAddDVR;
import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityInstallerManagerMenu2 extends ActivityPelvilorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_manager_menu2);
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setCenterTextVisibility(View.VISIBLE);
        TextView centerText = headerBar.centerText;
        if (!AccountManager.instance.notifications) {
            centerText.setText(AppUtils.getStringOrEmpty(this, R.string.manage_cameras));
        } else {
            centerText.setText(AppUtils.getStringOrEmpty(this, R.string.install_dvr));
        }

        TextView whoInstallingForTextView = (TextView) findViewById(R.id.whoInstallingForTextView);
        // Only this prompt label is restyled, to the italic typeface supplied by AppUtils.
        whoInstallingForTextView.setTypeface(AppUtils.getTypefaceForStyle(Typeface.ITALIC));

        RelativeLayout subscriberButton = (RelativeLayout) findViewById(R.id.subscriberButton);
        AppUtils.applyDefaultButtonColor(subscriberButton);
        RelativeLayout myAccountButton = (RelativeLayout) findViewById(R.id.myAccountButton);
        AppUtils.applyDefaultButtonColor(myAccountButton);
    }

    /**
     * Leads to the list built from installerUsers; choosing an entry there stores that subscriber
     * in AccountManager before the password screen opens.
     */
    public void subscriberButtonPressed(View v) {
        Intent intent = new Intent(this, ActivitySelectSubscriber.class);
        startActivity(intent);
    }

    /**
     * Mirrors the success branch of the subscriber login: with notifications false it opens camera
     * discovery with LAUNCH_FLAG set to true, otherwise it opens the add-DVR screen. No login
     * happens on this path.
     */
    public void myAccountButtonPressed(View v) {
        if (!AccountManager.instance.notifications) {
            Intent intent = new Intent(this, ActivityIPCameraDiscovery.class);
            intent.putExtra("LAUNCH_FLAG", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ActivityAddDVR.class);
            startActivity(intent);
        }
    }
}
