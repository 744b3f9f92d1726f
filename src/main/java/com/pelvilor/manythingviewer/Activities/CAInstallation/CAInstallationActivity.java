/*
 * Runs the cloud adapter installation wizard: each step is a fragment that reports back through
 * the listener interfaces this activity implements, and the activity answers by showing the next
 * fragment. onCreate opens serial entry, registers a connectivity receiver and starts
 * AdapterDiscoveryThread, whose results arrive through setDiscoveredAdapters and
 * onAdaptersDiscovered. The chosen adapter, the selected cameras and the current fragment are kept
 * here and shared across steps. Most steps report progress as "ca_setup" messages through
 * sendLogEvent. On back, the step decides the analytics event, and with auto-login it logs in
 * again through LoginTask instead of leaving.
 */
package com.pelvilor.manythingviewer.Activities.CAInstallation;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.shared.common.devices.Device;
import app.shared.common.tracking.UserTracker;
import app.shared.util.Utils;
import app.shared.viewer.activities.WizardFragment;
import app.shared.viewer.activities.cainstall.AdapterDiscoveryListener;
import app.shared.viewer.activities.cainstall.AdapterDiscoveryThread;
import app.shared.viewer.activities.cainstall.callbacks.AdapterMapProvider;
import app.shared.viewer.activities.cainstall.callbacks.HeaderHost;
import app.shared.viewer.activities.cainstall.callbacks.WizardStepListener;
import app.shared.viewer.activities.cainstall.progress.ProgressFragment;
import app.shared.viewer.activities.cainstall.steps.AdapterFoundFragment;
import app.shared.viewer.activities.cainstall.steps.AdapterListListener;
import app.shared.viewer.activities.cainstall.steps.AdapterNotFoundFragment;
import app.shared.viewer.activities.cainstall.steps.AdapterRegistrationFragment;
import app.shared.viewer.activities.cainstall.steps.AddIpFragment;
import app.shared.viewer.activities.cainstall.steps.CameraSetupListener;
import app.shared.viewer.activities.cainstall.steps.CredentialsFragment;
import app.shared.viewer.activities.cainstall.steps.DeviceSelectionFragment;
import app.shared.viewer.activities.cainstall.steps.DnsFragment;
import app.shared.viewer.activities.cainstall.steps.FragmentTracker;
import app.shared.viewer.activities.cainstall.steps.InstallTypeFragment;
import app.shared.viewer.activities.cainstall.steps.IntroFragment;
import app.shared.viewer.activities.cainstall.steps.ManualSetupFragment;
import app.shared.viewer.activities.cainstall.steps.NetworkCheckFragment;
import app.shared.viewer.activities.cainstall.steps.RecorderSetupListener;
import app.shared.viewer.activities.cainstall.steps.SerialEntryFragment;
import app.shared.viewer.activities.cainstall.steps.SerialHelpFragment;
import app.shared.viewer.activities.cainstall.steps.SummaryFragment;
import app.shared.viewer.activities.cainstall.steps.VideoFragment;
import app.shared.viewer.core.Analytics;
import app.shared.viewer.core.PasswordEncryptor;
import app.shared.viewer.core.Settings;
import app.shared.viewer.views.HeaderBar;

import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CAInstallationActivity extends ActivityPelvilorActivity implements IntroFragment.Listener,
        SerialEntryFragment.Listener, SerialEntryFragment.HelpListener, DnsFragment.Listener,
        AdapterNotFoundFragment.Listener, AdapterListListener, WizardStepListener, DeviceSelectionFragment.Listener,
        ProgressFragment.Listener, AddIpFragment.Listener, HeaderHost, InstallTypeFragment.Listener,
        CameraSetupListener, RecorderSetupListener, AdapterFoundFragment.Listener, CredentialsFragment.Listener,
        AdapterRegistrationFragment.Listener, VideoFragment.Listener, ManualSetupFragment.Listener,
        NetworkCheckFragment.Listener, AdapterDiscoveryListener, FragmentTracker, AdapterMapProvider {
    public final String TAG = CAInstallationActivity.class.getSimpleName();

    public HeaderBar header;
    public Device selectedAdapter;
    public List<Device> selectedCameras;

    /**
     * Only stored and returned here through setCurrentStep and getCurrentStep.
     */
    public int currentStep;
    /**
     * Set by each step through setCurrentFragment; onBackPressed and showSummary branch on its
     * type.
     */
    public Fragment currentFragment;
    /**
     * Holds a serial only after it matched no discovered adapter, so showSerialEntry can pre-fill
     * it.
     */
    public String adapterSerial;

    public PasswordEncryptor authHelper;
    /**
     * Becomes true at the end of onCreate, after authHelper exists; LoginTask checks it before
     * showing connection dialogs.
     */
    public boolean isReady;

    /**
     * Supplied through setDiscoveredAdapters and must be set before onSerialEntered iterates it.
     */
    public List<Device> discoveredAdapters;

    // Keyed by the device's hostname followed by its device id
    public final Map<String, Device> adaptersByKey = new HashMap<String, Device>();
    /**
     * Registering for CONNECTIVITY_ACTION delivers the current sticky broadcast at once, so the
     * first callback is ignored.
     */
    public boolean skipFirstNetworkEvent = true;
    /**
     * Replaced in onCreate from preferences; if parsing fails it stays this empty object.
     */
    public JSONObject compatibleDevices = new JSONObject();

    /**
     * Re-logs in with the saved credentials. onPreExecute copies them on the UI thread,
     * doInBackground runs the login chain on a worker thread, and onPostExecute reports the
     * outcome. Both failure flags start true, so a step that never runs counts as failed.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        public boolean loginFailed = true;
        public boolean connectionFailed = true;
        public String email = "";
        public String password = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Dialog mode 3 is shown while the task runs and is dismissed first thing in
            // onPostExecute.
            showDialog("", "", 3);

            Settings settings = Settings.instance;
            settings.loginState = 1;
            email = settings.savedUser;
            password = settings.savedPassword;

            Utils.prepareConnection(getApplicationContext());
        }

        @Override
        protected String doInBackground(String... strings) {

            Settings settings = Settings.instance;
            settings.loginUser = email;
            settings.loginPassword = password;
            // Each later step runs only if the one before succeeded: connection details need a
            // successful login, and the device status update and user identify need connection
            // details.
            loginFailed = settings.login(false) ? false : true;

            if (!loginFailed) {
                connectionFailed = Settings.instance.fetchConnectionDetails() ? false : true;
            }

            if (!connectionFailed) {
                Settings.instance.updateDeviceStatus();
            }

            if (!connectionFailed) {
                UserTracker.instance.identify();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Remove Dialog
            dismissDialog();

            // Known server messages are matched case-insensitively and replaced with localized
            // text; any other message is shown as received. lastError is cleared afterwards so a
            // later failure does not reuse it.
            if (loginFailed && Settings.instance.lastError != null) {
                Analytics.logPopup("login_register_error_p");
                String sError = Settings.instance.lastError;

                if ("Sorry, unknown email/password".equalsIgnoreCase(sError)) {
                    sError = getResources().getString(R.string.unknown_email_password);
                } else if ("Unknown username/password".equalsIgnoreCase(sError)) {
                    sError = getResources().getString(R.string.unknown_username_password);
                } else if ("Unknown user/password".equalsIgnoreCase(sError)) {
                    sError = getResources().getString(R.string.unknown_user_password);
                } else if ("Facebook id is different".equalsIgnoreCase(sError)) {
                    sError = getResources().getString(R.string.facebook_id_is_different);
                } else if ("Not authenticated".equalsIgnoreCase(sError)) {
                    sError = getResources().getString(R.string.not_authenticated);
                }

                showDialog("", sError, 0);
                Settings.instance.lastError = null;

            } else if (loginFailed) {
                // A failed login with no server message is reported as a network problem.
                Analytics.logPopup("login_register_timeout_p");
                showDialog("", Utils.getString(CAInstallationActivity.this, R.string.network_problem_error_code), 0);
            } else if (connectionFailed) {
                // Connection failed
                if (Settings.instance.connectionDetails == null && CAInstallationActivity.isActivityReady(CAInstallationActivity.this)) {
                    if (Settings.instance.connectionDetails == null) {
                        Analytics.logPopup("login_register_timeout_p");
                        showDialog("", Utils.getString(CAInstallationActivity.this, R.string.network_problem_error_code), 0);
                    }
                } else if (CAInstallationActivity.isActivityReady(CAInstallationActivity.this)) {
                    // When connection details exist but the connection check failed, handling
                    // passes to Utils.handleConnectionFailure.
                    Utils.handleConnectionFailure(CAInstallationActivity.this);
                }
            } else {
                // Save the login to preferences
                Settings.instance.editor.putString("isLoggedIn", "true").commit(); // Flag indicating successful login
                Settings.instance.editor.putString("user", Settings.instance.loginUser).commit();

                getAuthHelper(CAInstallationActivity.this);
                if (PasswordEncryptor.available) {
                    // The password is stored encrypted when PasswordEncryptor.available is true,
                    // otherwise as entered.
                    Settings.instance.editor.putString("password", getAuthHelper(CAInstallationActivity.this).encrypt(Settings.instance.loginPassword)).commit();// Encode and save the password
                } else {
                    Settings.instance.editor.putString("password", Settings.instance.loginPassword).commit(); // Unencrypted
                }

                // Login successful
                Analytics.logEventWithParams("login", null);
                // Services start only after the credentials are saved, then the function selection
                // screen opens.
                Settings.instance.startServices(getBaseContext());
                startActivity(new Intent(CAInstallationActivity.this, ActivitySelectFunction.class));
            }
        }
    }

    public static boolean isActivityReady(CAInstallationActivity activity){ return activity.isReady; }
    public static PasswordEncryptor getAuthHelper(CAInstallationActivity activity){ return activity.authHelper; }

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (skipFirstNetworkEvent) {
                skipFirstNetworkEvent = false;
            } else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    activeNetwork.getType();
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cainstallation);

        this.header = new HeaderBar((RelativeLayout) this.findViewById(R.id.header), this);
        header.setMode(0);
        header.titleView.setText(this.getString(R.string.install_cloud_adapter));

        /* Launch Initial Fragment */
        showFragment(new SerialEntryFragment());

        /* register receiver for connectivity changes */
        this.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The wizard start is logged before authHelper exists; sendLogEvent does not use it.
        logAction("start_wizard");

        // Created before isReady is set, so LoginTask's getAuthHelper never finds it missing once
        // the activity counts as ready.
        authHelper = new PasswordEncryptor(this);

        isReady = true;

        // Types of cameras and recorders to treat as compatible
        try {
            // The "compatible_devices" preference holds JSON with "recorders" and "cameras"
            // arrays; the literal here is used when the preference is absent. Malformed JSON
            // leaves compatibleDevices empty.
            compatibleDevices = new JSONObject(Settings.instance.prefs.getString("compatible_devices", "{\"recorders\": [\"hikvision\",\"OEM\"]," +
            "\"cameras\": [\"hikvision\",\"axis\"]}"));
        } catch (JSONException e) {
            e.toString();
        }

        // Discovery starts last, after all fields are set; its results arrive through callbacks,
        // and onAdaptersDiscovered moves its UI work back with runOnUiThread.
        new AdapterDiscoveryThread(this).start();
    }


    @Override
    public void onSerialEntered(String serial) {
        // For each adapter, SHA-256 of its "cloud_id_salt" followed by the typed serial is
        // compared with its stored "cloud_id_sha256"; with salt "ab" and serial "123" the hash of
        // "ab123" is checked. The first match becomes the selected adapter and returns early. With
        // no match, the serial is kept for re-entry and the not-found step is shown.
        for (Device adapter : this.discoveredAdapters) {
            Object adapterSerial = adapter.properties.get("cloud_id_sha256");
            String computedIdToMatch = Utils.sha256((String) adapter.properties.get("cloud_id_salt") + serial);

            if (adapterSerial.equals(computedIdToMatch)) {
                this.selectedAdapter = adapter;
                this.selectedAdapter.cloudSerial = serial;
                logAction("adapter_found");
                showFragment(new AdapterFoundFragment());

                return;
            }
        }

        this.adapterSerial = serial;
        showFragment(new AdapterNotFoundFragment());
    }

    @Override
    public void setSelectedCameras(List<Device> cameras) {
        this.selectedCameras = cameras;
    }

    @Override
    public void setCurrentFragment(Fragment f) {
        this.currentFragment = f;
    }
    /**
     * The chosen cameras' ids are logged as a "cameras" JSON array, then the progress step starts
     * for the adapter picked at serial entry.
     */
    @Override
    public void onCamerasSelected(List<Device> cameras) {
        this.selectedCameras = cameras;

        JSONArray array = new JSONArray();
        for(Device camera : this.selectedCameras) {
            array.put(camera.cameraId);
        }
        JSONObject info = new JSONObject();
        try {
            info.put("cameras", array);
        } catch(JSONException e) {
            dialog.toString();
        }
        logActionWithInfo("selected_cameras", info);

        /* Launch Progress */
        Device adapter = this.selectedAdapter;
        ProgressFragment f = new ProgressFragment();
        f.adapter = adapter;
        showFragment(f);
    }

    @Override
    public void setDiscoveredAdapters(List<Device> adapters) {
        this.discoveredAdapters = adapters;
    }

    @Override
    public void showAdapterRegistration() {
        showFragment(new AdapterRegistrationFragment());
    }

    public Device getSelectedAdapter() {
        return this.selectedAdapter;
    }

    @Override
    public void showDnsForDevice(Device device) {
        // Unlike showDns, this variant hands the DNS step the device to configure.
        DnsFragment f = new DnsFragment();
        f.device = device;
        showFragment(f);
    }

    @Override
    public void showDns() {
        showFragment(new DnsFragment());
    }

    @Override
    public void showAddIp() {
        showFragment(new AddIpFragment());
    }

    @Override
    public void showDnsSetup() {
        showFragment(new DnsFragment());
    }

    @Override
    public void showSerialEntry() {
        // Pre-fills the serial only when the last entry matched nothing; otherwise adapterSerial
        // is null.
        String adapterSerial = this.getAdapterSerial();
        SerialEntryFragment f = new SerialEntryFragment();
        f.serial = adapterSerial;
        this.showFragment(f);
    }

    @Override
    public void checkWifi() {
        DialogFragment dialog = this.dialog;
        // The check is skipped while a dialog is visible, so dialogs do not stack; Wi-Fi counts
        // only when the active network is connected and of type TYPE_WIFI.
        if (dialog == null || !dialog.isVisible()) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean onWifi = activeNetwork != null && activeNetwork.isConnected()
                    && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            if (!onWifi) {
                showDialog(getString(R.string.wifi_required), getString(R.string.need_wifi_for_ca_discovery), 10);
            }
        }
    }

    @Override
    public void showManualSetup() {
        showFragment(new ManualSetupFragment());
    }

    @Override
    public void showCredentials() {
        showFragment(new CredentialsFragment());
    }

    public int getCurrentStep() {
        return this.currentStep;
    }

    public JSONObject getCompatibleDevices() {
        return this.compatibleDevices;
    }

    @Override
    public void showSerialHelp() {
        showFragment(new SerialHelpFragment());
    }

    @Override
    public void playMouseVideo() {
        // No caption is set, so the video plays without one.
        VideoFragment videoDialog = new VideoFragment();
        videoDialog.caption = null;
        videoDialog.videoUrl = "https://videos.example/!assets/videos/nvripaddresswithmouse/prog_index.m3u8";

        showFragment(videoDialog);
    }

    @Override
    public Map<String, Device> getAdaptersByKey() {
        return this.adaptersByKey;
    }

    @Override
    public void showNetworkCheck() {
        showFragment(new NetworkCheckFragment());
    }

    @Override
    public void playNoMouseVideo() {
        VideoFragment videoDialog = new VideoFragment();
        videoDialog.caption = null;
        videoDialog.videoUrl = "https://videos.example/!assets/videos/nvripaddressnomouse/prog_index.m3u8";
        showFragment(videoDialog);
    }

    @Override
    public void showDeviceSelection() {
        showFragment(new DeviceSelectionFragment());
    }

    @Override
    public void showSummary() {
        // Repeated calls while the summary is already current do not push another summary.
        if (!(currentFragment instanceof SummaryFragment)) {
            Device adapter = this.getSelectedAdapter();
            List<Device> cameras = this.getSelectedCameras();

            SummaryFragment f = new SummaryFragment();

            f.adapter = adapter;
            f.cameras = cameras;

            this.showFragment(f);
        }
    }

    public List<Device> getSelectedCameras() {
        return this.selectedCameras;
    }

    @Override
    public HeaderBar getHeader() {
        return this.header;
    }

    public void setCurrentStep(int step) {
        this.currentStep = step;
    }

    @Override
    public void onAdaptersDiscovered(List<Device> adapters) {
        // Adapters are keyed by hostname followed by deviceId, for example "cam" and "7" give
        // "cam7"; the first adapter seen under a key is kept and later duplicates are ignored.
        // Each call then shows a fresh device selection step marked discoveryDone.
        for(Device adapter : adapters) {
            String key = adapter.hostname + adapter.deviceId;
            if(!this.adaptersByKey.containsKey(key)) {
                this.adaptersByKey.put(key, adapter);
            }
        }

        runOnUiThread(()-> {
            DeviceSelectionFragment f = new DeviceSelectionFragment();
            f.discoveryDone = true;
            this.showFragment(f);
        });
    }

    public String getAdapterSerial() {
        return this.adapterSerial;
    }

    public void logAction(String action) {
        sendLogEvent(action, null, null);
    }

    public void logActionWithAdapter(String action, Device adapter) {
        sendLogEvent(action, adapter, null);
    }

    public void logActionWithInfo(String action, JSONObject info) {
        sendLogEvent(action, null, info);
    }

    /**
     * Builds one JSON log: "action" always; an "adapter" section from selectedAdapter, not from
     * the device argument; a "camera_or_xvr" section from the device argument; and "other_info"
     * from info. A section is added only when it ended up non-empty. The result is sent as a
     * "ca_setup" message through the messenger.
     */
    public void sendLogEvent(String action, Device device, JSONObject info) {
        JSONObject log = new JSONObject();
        JSONObject adapter = new JSONObject();
        JSONObject camera = new JSONObject();
        try {
            log.put("action", action);
        } catch(JSONException e) {
            e.toString();
        }
        if(this.selectedAdapter != null) {
            try {
                adapter.put("hostname", this.selectedAdapter.hostname);
                adapter.put("status", this.selectedAdapter.properties.get("status"));
                adapter.put("timestamp", this.selectedAdapter.properties.get("timestamp"));
                adapter.put("ipv4", this.selectedAdapter.ipv4);
                adapter.put("ipv6", this.selectedAdapter.ipv6);
            } catch(JSONException e) {
                e.toString();
            }
        }
        if(device != null) {
            try {
                camera.put("model", device.model);
                camera.put("serial", device.serial);
                camera.put("hostname", device.hostname);
                camera.put("ipv4", device.ipv4);
                camera.put("ipv6", device.ipv6);
            } catch(JSONException e) {
                e.toString();
            }
        }
        if(adapter.length() > 0) {
            try {
                log.put("adapter", adapter);
            } catch(JSONException e) {
                e.toString();
            }
        }
        if(camera.length() > 0) {
            try {
                log.put("camera_or_xvr", camera);
            } catch(JSONException e) {
                e.toString();
            }
        }
        if(info != null && info.length() > 0) {
            try {
                log.put("other_info", info);
            } catch(JSONException e) {
                e.toString();
            }
        }

        log.toString();

        getMessenger().send(getMessenger().protocol.buildMessage("ca_setup", log), true);
    }

    /**
     * Takes a View so it can be bound as a click handler; the retry re-runs the progress step for
     * the same selected adapter.
     */
    public void rebootRetryButtonPressed(View v) {
        logAction("retry_button_3");
        Analytics.logEvent("add_ca_step3_retry_b");

        Device adapter = this.getSelectedAdapter();
        ProgressFragment f = new ProgressFragment();
        f.adapter = adapter;
        this.showFragment(f);
    }

    // Back handler
    @Override
    public void onBackPressed() {

        // Back first logs the event matching the current step. Leaving the install type step also
        // clears the discovered adapter map and the selected cameras, so a later pass starts
        // empty.
        hideKeyboard();

        if(currentFragment instanceof SerialEntryFragment)
        {
            Analytics.logEvent("add_ca_step1_menu_b");
            logAction("menu_button_step_1");
        }
        else if(currentFragment instanceof AdapterNotFoundFragment)
        {
            Analytics.logEvent("add_ca_step1_menu_b");
            logAction("menu_button_step_1");
        }
        else if(currentFragment instanceof SerialHelpFragment)
        {
            Analytics.logEvent("add_ca_step1_menu_b");
            logAction("menu_button_step_1");
        }
        else if(currentFragment instanceof DeviceSelectionFragment)
        {
            Analytics.logEvent("add_ca_step2_menu_b");
            logAction("menu_button_step_2");
        }
        else if(currentFragment instanceof ProgressFragment)
        {
            Analytics.logEvent("add_ca_step3_menu_b");
            logAction("menu_button_step_3");
        }
        else if(currentFragment instanceof SummaryFragment)
        {
            Analytics.logEvent("add_ca_step4_menu_b");
            logAction("menu_button_step_4");
        }
        else if(currentFragment instanceof AddIpFragment)
        {
            Analytics.logEvent("add_ca_add_ip_back_b");
        }
        else if(currentFragment instanceof DnsFragment)
        {
            Analytics.logEvent("add_ca_dns_back_b");
        }
        else if(currentFragment instanceof InstallTypeFragment)
        {
            Analytics.logEvent("add_ca_install_type_back_b");
            if(getAdaptersByKey() != null)
            {
                getAdaptersByKey().clear();
            }
            if(getSelectedCameras() != null)
            {
                getSelectedCameras().clear();
            }
        }

        String count = "Count: " + getFragmentManager().getBackStackEntryCount();

        // && binds tighter than ||, so a fresh login runs only from serial entry or summary when
        // auto-login is on, instead of navigating back.
        if(currentFragment instanceof SerialEntryFragment && Settings.instance.autoLogin || currentFragment instanceof SummaryFragment && Settings.instance.autoLogin)
        {
            // Login with remembered credentials
            new CAInstallationActivity.LoginTask().execute();
        }
        else
        {
            // currentFragment must be a WizardFragment here; back mode 1 pops through the normal
            // back handling, and any other mode closes the wizard.
            if(((WizardFragment) currentFragment).getBackMode() == 1) {
                super.onBackPressed();
            }
            else {
                finish();
            }
        }
    }
}
