/*
 * First step of the installer flow: it sets the header title from the account's notifications flag
 * and styles two buttons that lead onward. The speed-test button raises the static
 * ActivitySiteSurvey.fromInstaller flag before starting that screen, so the flag is set before the
 * screen opens; the skip button goes straight to ActivityInstallerManagerMenu2.
 */
package com.pelvilor.manythingviewer.Activities.InstallerManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityInstallerManagerMenu1 extends ActivityPelvilorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_manager_menu1);
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setCenterTextVisibility(View.VISIBLE);
        TextView centerText = headerBar.centerText;
        // A false notifications flag titles the screen for managing cameras and a true one titles
        // it for DVR installation, the same test the next menu uses for its title.
        if (!AccountManager.instance.notifications) {
            centerText.setText(AppUtils.getStringOrEmpty(this, R.string.manage_cameras));
        } else {
            centerText.setText(AppUtils.getStringOrEmpty(this, R.string.install_dvr));
        }
        RelativeLayout testNetworkSpeedButton = (RelativeLayout) findViewById(R.id.testNetworkSpeedButton);
        AppUtils.applyDefaultButtonColor(testNetworkSpeedButton);
        RelativeLayout skipButton = (RelativeLayout) findViewById(R.id.skipButton);
        AppUtils.applyDefaultButtonColor(skipButton);
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute requires.
     */
    public void testNetworkSpeedButtonPressed(View v) {
        ActivitySiteSurvey.fromInstaller = true;
        Intent intent = new Intent(this, ActivitySiteSurvey.class);
        startActivity(intent);
    }

    public void skipButtonPressed(View v) {
        Intent intent = new Intent(this, ActivityInstallerManagerMenu2.class);
        startActivity(intent);
    }
}
