/*
 * Hosts a multi-step flow as a series of fragments shown one at a time. onCreate builds the header
 * and a presenter from the current session, a shadow repository over a new AwsIotShadow, a blank
 * DiscoveredDevice and the client, then opens the scan step. Each show method implements
 * NetworkAgnosticView by creating a fresh fragment, setting any fields it needs, and passing it
 * through showFragment. That method calls finish() when the session is not logged in, and finish()
 * itself starts a sign-out for guests instead of closing the screen.
 */
package com.pelvilor.manythingviewer.Activities.NetworkAgnostic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import lib.core.discovery.model.DiscoveredDevice;
import lib.core.app.ui.networkagnostic.fragments.choose.ChooseFragment;
import lib.core.app.ui.networkagnostic.fragments.deviceselect.DeviceSelectFragment;
import lib.core.app.ui.networkagnostic.fragments.waiting.WaitingFragment;
import lib.core.app.ui.networkagnostic.NetworkAgnosticView;
import lib.core.app.ui.networkagnostic.NetworkAgnosticPresenter;
import lib.core.app.ui.networkagnostic.NetworkAgnosticPresenterImpl;
import lib.core.app.ui.networkagnostic.ClientRepository;
import lib.core.app.ui.networkagnostic.repository.UserRepository;
import lib.core.app.common.framework.cache.ShadowCache;
import lib.core.app.common.shadow.repository.ShadowRepository;
import lib.core.app.common.Session;
import lib.core.app.common.dialogs.Dialogs;
import lib.core.app.views.HeaderView;
import lib.core.app.ui.networkagnostic.fragments.installoptions.InstallOptionsFragment;
import lib.core.app.ui.networkagnostic.fragments.error.ErrorFragment;
import lib.core.app.ui.networkagnostic.fragments.scan.ScanFragment;
import lib.core.app.ui.networkagnostic.fragments.connect.ConnectFragment;
import lib.core.app.ui.networkagnostic.fragments.configurecloud.ConfigureCloudFragment;
import lib.core.app.ui.networkagnostic.fragments.configure.EnterCloudIdFragment;
import lib.core.app.common.framework.activities.BaseActivity;
import lib.core.app.ui.networkagnostic.SignOutTask;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Classes.iot.model.AwsIotShadow;
import com.pelvilor.manythingviewer.R;

public class NetworkAgnosticActivity extends BaseActivity implements NetworkAgnosticView {

    public HeaderView header;
    public NetworkAgnosticPresenter presenter;

    @Override
    public void finishFlow() {
        finish();
    }
    @Override
    public void showFragment(Fragment fragment) {
        // Execution continues after finish(), so the fragment is still shown; for a guest,
        // finish() starts the sign-out task rather than closing the activity.
        if(!Session.current.isLoggedIn()) finish();
        super.showFragment(fragment);
    }
    @Override
    public void showInstallOptions() {
        showFragment(new InstallOptionsFragment());
    }
    @Override
    public void showWaiting() {
        showFragment(new WaitingFragment());
    }
    @Override
    public void showDeviceSelect(DiscoveredDevice device) {
        DeviceSelectFragment fragment = new DeviceSelectFragment();
        // With a null device the fragment keeps its unset device and its devices list as
        // constructed; otherwise every service of the device is appended to that list.
        if(device != null) {
            fragment.device = device;
            fragment.devices.addAll(device.getServices());
        }
        showFragment(fragment);
    }
    @Override
    public void finish() {
        // Guests are signed out instead of just closing the screen
        if(Session.current.isGuest) new SignOutTask.Task(this).execute();
        else super.finish();
    }
    @Override
    public void requireLogin() {
        // Guests stay on this screen and only see a dialog; its callback dismisses it whatever
        // option is picked, passing false for both flags.
        if(Session.current.isGuest) {
            Dialogs.show(getString(R.string.log_in_required), getString(R.string.log_in_as_subscriber), 3, (optionId, dialog) -> dialog.dismiss(false, false));
        } else {
            // Other users are sent to the device list and this screen closes through
            // super.finish(), since they are not guests.
            startActivity(new Intent(this, ActivityDeviceList.class));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_agnostic);

        // getHeader returns null until this line runs, so the header must exist before any
        // fragment that reads it is shown.
        header = new HeaderView((RelativeLayout) findViewById(R.id.header), this);
        header.setLeftIcon(0);
        header.title.setText(getString(R.string.install_cloud_adapter));

        // Each activity instance builds its own presenter and repositories; the shadow cache
        // starts from a new AwsIotShadow whose state field is null on construction.
        presenter = new NetworkAgnosticPresenterImpl(
                new UserRepository(Session.current),
                new ShadowRepository<>(new ShadowCache<>(new AwsIotShadow())),
                new DiscoveredDevice(),
                new ClientRepository(getClient())
        );
        // The flow always starts at the scan step, and because this goes through showFragment, a
        // session that is not logged in calls finish() here.
        showScan();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter made in onCreate; it runs after the base class has torn down its
        // own state.
        getPresenter().destroy();
    }

    @Override public NetworkAgnosticPresenter getPresenter() { return presenter; }

    @Override public void showConnect() {
        showFragment(new ConnectFragment());
    }
    @Override public void showConfigure() {
        showFragment(new ConfigureCloudFragment());
    }
    @Override public void showChoose() {
        showFragment(new ChooseFragment());
    }
    @Override public void showScan() {
        showFragment(new ScanFragment());
    }
    @Override public void showEnterCloudId() {
        showFragment(new EnterCloudIdFragment());
    }
    /**
     * Same as the no-argument overload, but the onvif flag is set on the fragment before it is
     * shown.
     */
    @Override public void showEnterCloudId(boolean isOnvif) {
        EnterCloudIdFragment ecf = new EnterCloudIdFragment();
        ecf.onvif = isOnvif;
        showFragment(ecf);
    }
    @Override public void showError(int message) {
        // The int message is stored on the fragment before display; no check is made on its value.
        ErrorFragment fragment = new ErrorFragment();
        fragment.errorMessage = message;
        showFragment(fragment);
    }

    @Override public HeaderView getHeader() { return header; }
}
