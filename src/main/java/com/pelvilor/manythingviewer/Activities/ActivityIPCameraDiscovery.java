/*
 * Runs a camera discovery screen that works only on Wi-Fi and adds cameras to the account.
 * startScan registers a connectivity receiver, switches to the device list and posts account
 * refreshes, an MdnsDiscovery start and a no-cameras timeout onto a private HandlerThread.
 * Discovery reports back through the AccountListener callbacks: onAccountLoaded merges each device
 * into `devices` and calls refreshDeviceList, which matches it against AccountManager's cameras,
 * sorts the list and pushes it into the adapter. Tapping a supported "HIKVISION" device starts a
 * HikvisionSetup install. When sendEmails is set, pressing back, resuming after a pause or
 * regaining Wi-Fi runs LoginTask to log the installer in again.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.DeviceCounter;
import com.pelvilor.manythingrecorder.account.DeviceInstaller;
import com.pelvilor.manythingrecorder.account.DeviceListAdapter;
import com.pelvilor.manythingrecorder.account.AccountListener;
import com.pelvilor.manythingrecorder.account.MdnsDiscovery;
import com.pelvilor.manythingrecorder.account.timezone.HikvisionSetup;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the IP camera discovery page.
 *   Layout defined in activity_3rd_party_device_discovery
 */
public class ActivityIPCameraDiscovery extends ActivityPelvilorActivity implements AccountListener {
    /**
     * Used as the name of the HandlerThread created in onCreate.
     */
    final String TAG10 = ActivityIPCameraDiscovery.class.getSimpleName();

    /**
     * Created in onCreate with this activity as both context and AccountListener. It is started on
     * the handler thread and stopped by the delayed stop, by the no-cameras timeout and by
     * onDestroy. Its getDevices list feeds the statistics events.
     */
    MdnsDiscovery discoveryManager;
    /**
     * Used only on LoginTask success, to encrypt the stored password once KeyStoreCipher reports
     * its key pair ready.
     */
    KeyStoreCipher passwordCipher;
    ListView deviceList;
    /**
     * Master list of every device reported by onAccountLoaded, sorted in place by
     * refreshDeviceList. deviceClickListener indexes it by list-view position, so it relies on the
     * adapter showing entries in this same order.
     */
    ArrayList<DeviceAccount> devices;
    /**
     * Backs deviceAdapter and is refilled from `devices` by AppUtils.refreshAdapter on every
     * refresh.
     */
    private ArrayList<DeviceAccount> displayedDevices;
    /**
     * The two intro layouts: onCreate shows one of them, and startScan hides both once scanning
     * begins.
     */
    private ConstraintLayout mainPageSecondary;
    private RelativeLayout mainPage;
    private TextView topText, skipIKnowText, scanNetworkText, topTextSecondary, moreInfoTextSecondary, scanNetworkTextSecondary, tipText;
    private LinearLayout skipHolder, moreInfoButton, tutorialContinueButton;
    private HeaderBar headerBar;
    private RelativeLayout scanButton;
    private DeviceListAdapter deviceAdapter;

    TextView discoveryHint;      // Text displayed on the screen while scanning for cameras
    private boolean receiverRegistered = false;     // Whether the BroadcastReceiver for network changes is registered
    private boolean wifiLost = false;               // True if the WiFi connection is lost during the scan
    /**
     * Checked in LoginTask.onPostExecute before any session error dialog is shown.
     */
    private boolean isActive; //Set once the activity has been created

    HandlerThread handlerThread;    // HandlerThread for camera discovery (see handler below)
    private Handler handler;        // Posts on handlerThread

    // Constants
    private final int resolveTimeoutMs = 25*1000;   // How long to wait for discovery results

    /**
     * Read by onResume together with suppressResumeScan to decide whether to log in again.
     */
    private boolean wasPaused = false;          // True if we have seen the activity pause

    // Reports discovery statistics
    DeviceCounter statsReporter;
    // Running camera installs
    ArrayList<HikvisionSetup> pendingInstalls;

    /**
     * Set by the first supported device in onAccountLoaded and never cleared, so each activity
     * instance schedules only one delayed discovery stop.
     */
    private boolean scanStarted = false;        // True once the discovery stop has been scheduled
    /**
     * The timeout runnable is never removed from the handler. Clearing this flag is what makes it
     * do nothing when it finally runs.
     */
    boolean scanTimeoutPosted = false;          // True if the scanner timeout handler has been posted

    private boolean discoveryActive = true;

    /**
     * Builds the screen only when no portrait switch is pending. It wires the widgets and
     * listeners, starts the scan thread, picks one of the two intro pages and can start a scan at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // When this returns true none of the setup below runs. onDestroy copes with that through
        // its handler null check and the receiverRegistered flag.
        boolean portraitEnforced = enforcePortraitIfRequired();
        super.onCreate(savedInstanceState);

        if (!portraitEnforced) {
            // Prevent screen from turning off
            setContentView(R.layout.activity_3rd_party_device_discovery);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // set header bar and its components

            headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
            // 0 is View.VISIBLE, so the title shows. The info icon stays hidden until startScan
            // reveals it, because its statistics only mean something once a scan has run.
            headerBar.setCenterTextVisibility(0);
            headerBar.setRightImage(R.drawable.info_icon);
            headerBar.setRightImageVisibility(View.INVISIBLE);
            // A tap on the right icon reaches statsClickListener.onRightClick.
            headerBar.listener = statsClickListener;

            //get widget references
            scanButton = (RelativeLayout) findViewById(R.id.scanNetworkButton);
            tutorialContinueButton = (LinearLayout) findViewById(R.id.tutorialEndContinueButton);
            deviceList = (ListView) findViewById(R.id.thirdPartyDeviceList);
            moreInfoButton = (LinearLayout) findViewById(R.id.moreInfoButtonSecondary);
            mainPage = findViewById(R.id.mainPage);
            mainPageSecondary = findViewById(R.id.mainPageSecondary);
            topText = findViewById(R.id.topText);
            scanNetworkText = findViewById(R.id.scanNetworkText);
            scanNetworkTextSecondary = findViewById(R.id.scanNetworkTextSecondary);
            moreInfoTextSecondary = findViewById(R.id.moreInfoTextSecondary);
            topTextSecondary = findViewById(R.id.topTextSecondary);
            skipIKnowText = findViewById(R.id.skipIKnowTextView);
            skipHolder = findViewById(R.id.skipIKnowHolder);
            discoveryHint = findViewById(R.id.ipCamDiscoveryHint);
            tipText = findViewById(R.id.tipText);

            //set typefaces

            topTextSecondary.setTypeface(AppUtils.getTypefaceForStyle(0));
            topText.setTypeface(AppUtils.getTypefaceForStyle(0));
            scanNetworkText.setTypeface(AppUtils.getTypefaceForStyle(2));
            scanNetworkTextSecondary.setTypeface(AppUtils.getTypefaceForStyle(0));
            moreInfoTextSecondary.setTypeface(AppUtils.getTypefaceForStyle(0));
            skipIKnowText.setTypeface(AppUtils.getTypefaceForStyle(1));
            //underline skip i know text
            skipIKnowText.setPaintFlags(skipIKnowText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            discoveryHint.setTypeface(AppUtils.getTypefaceForStyle(2));
            tipText.setTypeface(AppUtils.getTypefaceForStyle(2));

            //Structures for camera discovery.  'devices' holds all discovered devices,
            //'displayedDevices' backs the list adapter
            devices = new ArrayList<DeviceAccount>();
            displayedDevices = new ArrayList<DeviceAccount>();
            deviceAdapter = new DeviceListAdapter(this, displayedDevices);

            //instantiate onclick listeners
            deviceList.setAdapter(deviceAdapter);
            // Clicks go to deviceClickListener, which reads `devices` by position.
            deviceList.setOnItemClickListener(deviceClickListener);
            // The scan button and the skip link both use siteSurveyClickListener. Both therefore
            // need Wi-Fi and run the site survey before the first scan.
            scanButton.setOnClickListener(siteSurveyClickListener);
            tutorialContinueButton.setOnClickListener(addTutorialListener);
            moreInfoButton.setOnClickListener(openWebHelpListener);

            discoveryManager = new MdnsDiscovery(this, this);
            skipHolder.setOnClickListener(siteSurveyClickListener);
            handlerThread = new HandlerThread(TAG10); // Separate thread for scan operations
            handlerThread.start();
            // The handler is bound to the scan thread's looper, so discovery start, the timeout,
            // the delayed stop and the teardown run off the UI thread in the order they are
            // posted.
            this.handler = new Handler(handlerThread.getLooper());
            // onTimeout increments its count and onConnected resets it. Each statistics event
            // reports the count as "total" and goes to the recorder of the counter's activity.
            statsReporter = new DeviceCounter(this);

            // A non-installer with sync enabled gets the secondary page and the Hikvision title.
            // Everyone else gets the main page with the scan button, and the device list stays
            // hidden until a scan starts.
            if (!AppUtils.isAccountInstaller() && AppConstants.enableSync) {
                mainPage.setVisibility(View.GONE);
                mainPageSecondary.setVisibility(View.VISIBLE);
                headerBar.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.add_hikvision_cameras));  // Show correct header bar title
            }
            else {
                mainPage.setVisibility(View.VISIBLE);
                mainPageSecondary.setVisibility(View.GONE);
                deviceList.setVisibility(View.GONE);
                headerBar.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.manage_cameras));    // Show correct header bar title
                AppUtils.applyDefaultButtonColor(scanButton);

                //cctv builds show a different prompt and the tip
                if("main".equals("cctv")) {
                    topText.setText(AppUtils.getStringOrEmpty(this, R.string.scan_network_compatible_cameras));
                    tipText.setVisibility(View.VISIBLE);
                }
            }

            passwordCipher = new KeyStoreCipher(this);
            isActive = true; //reset isActive to true

            // Start scanning at once if launched with LAUNCH_FLAG
            if(getIntent() != null &&
                    getIntent().getExtras() != null &&
                    getIntent().getExtras().containsKey("LAUNCH_FLAG") &&
                    getIntent().getExtras().getBoolean("LAUNCH_FLAG", false)) {

                startScan();
            }
        }
    }

    /**
     * Runs LoginTask after a pause unless the resume is suppressed or sendEmails is off. Only the
     * else path clears the two flags, so after a login run wasPaused stays true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Example: after a pause with suppressResumeScan false and sendEmails true, LoginTask
        // runs. With suppressResumeScan true no login happens and both flags reset, so the
        // suppression covers a single resume.
        if(wasPaused && !suppressResumeScan && AccountManager.instance.sendEmails) {
            new LoginTask().execute();
        }
        else {
            wasPaused = false;
            suppressResumeScan = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
    }

    /**
     * Public and static, so it is shared by all instances and can be set without an instance.
     * onResume clears it after honouring it.
     */
    static public boolean suppressResumeScan = false;

    /**
     * Safe to call from any thread because the work is posted to the UI thread. The expand
     * animation runs only when the hint is not already visible.
     */
    final void showHint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (discoveryHint.getVisibility() != View.VISIBLE) AppUtils.expandView(discoveryHint);
            }
        });
    }

    /**
     * Collapses the hint only when it is visible, unless fullHide forces the collapse. startScan
     * passes true, so the hint is collapsed whatever its current state.
     */
    private void hideHint(final boolean fullHide) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (discoveryHint.getVisibility() == View.VISIBLE || fullHide) AppUtils.collapseView(discoveryHint);
            }
        });
    }

    /**
     * Builds "<installing_for>: <selectedSubscriberName> (<selectedSubscriberEmail>)" from the
     * AccountManager fields.
     */
    final String getInstallingForText() {
        return AppUtils.getStringOrEmpty(getBaseContext(), R.string.installing_for) + ": " + AccountManager.instance.selectedSubscriberName + " (" + AccountManager.instance.selectedSubscriberEmail + ")";
    }

    // Returns the number of installed devices
    public final int getInstalledCount() {
        int count = 0;
        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).isRegistered) count++;
            }
        }
        return count;
    }

    // Returns the number of supported devices
    public final int getSupportedCount() {
        int count = 0;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isRecording) count++;
        }
        return count;
    }

    // Returns whether a device's install is in progress
    static boolean isInstalling(DeviceAccount device) {
        return device.frameRate > 0 && device.frameRate < 100;
    }

    // Returns whether no install is in progress
    final boolean areAllInstallsFinished() {
        synchronized (devices) {
            for (DeviceAccount device : devices) {
                if (isInstalling(device)) return false;
            }
            return true;
        }
    }

    // Action handler for clicking a device in the devices list
    AdapterView.OnItemClickListener deviceClickListener = (new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            synchronized (devices) {
                final DeviceAccount account = devices.get(position);
                if (account.isRecording && !isInstalling(account)) {
                    // Receives install progress and results
                    final DeviceInstaller.Callback callback = new DeviceInstaller.Callback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Undoes the useSsl = true set when the install was launched.
                            account.useSsl = false;
                            try {
                                response.toString(2);
                            } catch (JSONException e) {
                                // only used for logging
                            }
                            // The hint changes only once no device is left between 1 and 99. With
                            // sendEmails the hint goes back to the installing-for text; otherwise
                            // it collapses.
                            if (areAllInstallsFinished()) {
                                if (AccountManager.instance.sendEmails) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            discoveryHint.setText(getInstallingForText());
                                        }
                                    });
                                } else {
                                    hideHint(false);
                                }
                            }
                        }

                        @Override
                        public void onDeviceResult(DeviceAccount response) {
                            // 100 marks a finished install: the device is flagged registered, the
                            // list is re-sorted so registered devices come first, and the view
                            // scrolls to the top where it now sits.
                            if (response.frameRate == 100) {
                                response.useSsl = false;
                                response.isRegistered = true;
                                refreshDeviceList();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceList.smoothScrollToPosition(0);
                                    }
                                });
                                // On a new thread, collects the non-empty phoneIds of all
                                // supported devices into a JSON array and passes it with the
                                // current Wi-Fi BSSID to registerDeviceGroup. Example: phoneIds
                                // "a" and "" give ["a"].
                                new Thread() {
                                    public void run() {
                                        JSONArray deviceIdList = new JSONArray();
                                        synchronized (devices) {
                                            for (int i = 0; i < devices.size(); i++) {
                                                if (devices.get(i).isRecording) {
                                                    if (devices.get(i).phoneId != null && !devices.get(i).phoneId.isEmpty()) {
                                                        deviceIdList.put(devices.get(i).phoneId);
                                                    }
                                                }
                                            }
                                        }
                                        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        WifiInfo wifiInfo = manager.getConnectionInfo();
                                        String bssid = wifiInfo.getBSSID();
                                        AccountManager.instance.registerDeviceGroup(bssid, deviceIdList.toString());
                                    }
                                }.start();
                            } else {
                                // Any other value is progress, so only the list is refreshed.
                                refreshDeviceList();
                            }
                            if (areAllInstallsFinished()) {
                                if (AccountManager.instance.sendEmails) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            discoveryHint.setText(getInstallingForText());
                                        }
                                    });
                                } else {
                                    hideHint(false);
                                }
                            }
                        }
                    };
                    if ("HIKVISION".equalsIgnoreCase(account.storagePath)) {
                        // With sendEmails the hint text is replaced by the stay-on-screen message.
                        // Otherwise the hint is expanded with whatever text it already has.
                        if (AccountManager.instance.sendEmails) {
                            discoveryHint.setText(R.string.stay_on_screen_during_install);
                        } else {
                            showHint();
                        }
                        // Copies the current frameRate into bitRate and resets quality and
                        // isActive before the account goes to HikvisionSetup.
                        account.bitRate = account.frameRate;
                        account.quality = 0;
                        account.isActive = false;
                        HikvisionSetup install = new HikvisionSetup(ActivityIPCameraDiscovery.this, account, callback);
                        // Created lazily and kept so that onDestroy can flag each install's client
                        // as released.
                        if (pendingInstalls == null) pendingInstalls = new ArrayList<HikvisionSetup>();
                        pendingInstalls.add(install);
                        install.clearTransientFields();
                        // Set after the install is created; onResponse and the frameRate == 100
                        // path in onDeviceResult clear it again.
                        account.useSsl = true;
                    }
                }
            }
        }
    });

    // Launches the site survey, or the scan once a survey has been done
    private View.OnClickListener siteSurveyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkWifiConnected()) {
            //no survey SSID stored yet: run the site survey first
                if(AccountManager.instance.prefs.getString("SITE_SURVEY_SSID", null) == null) {
                    startActivity(new Intent(ActivityIPCameraDiscovery.this, ActivitySiteSurvey.class));
                }
                else {
                    startScan();
                }
            }
        }
    };

    // Listener to launch the add tutorial link
    private View.OnClickListener addTutorialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(ActivityIPCameraDiscovery.this, ActivityAddIPCameraTutorial.class));
        }
    };

    // Listener to off-screen web page links
    private View.OnClickListener openWebHelpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(ActivityIPCameraDiscovery.this, ActivityWebScreens.class).putExtra("type",11));
        }
    };

    // Listener for the header info icon, to show statistics
    private HeaderBar.HeaderClickListener statsClickListener = new HeaderBar.HeaderClickListener() {
        @Override
        public void onRightClick() {
            //check if site survey has been performed
            String advised = AccountManager.instance.prefs.getString("SITE_SURVEY_MAX_HIGH", "-");
            String max = AccountManager.instance.prefs.getString("SITE_SURVEY_MAX_LOW", "-");

            String advisedText = "";
            if(advised != "-") {
                //there has been a site survey
                advisedText = getString(R.string.optimal) + ": " + advised + "\n" + getString(R.string.maximum) + ": " + max + "\n\n";
            }

            //append total available cameras
            advisedText += getString(R.string.total_available) + ": " + getSupportedCount() + "\n";
            advisedText += getString(R.string.total_installed) + ": " + getInstalledCount();

            //create dialog listener that when prompted, navigates to site survey
            try {
                //set title based on whether site survey has been performed
                String title = (advised == "-") ? getString(R.string.camera_stats) : getString(R.string.advised_number_of_cameras);

                // A dialog result of 0 opens the site survey, but only after checkWifiConnected
                // passes.
                showDialogWithListener(title, advisedText, 23, new MessageDialog.DismissCallback() {
                    @Override
                    public void onResult(int shown) {
                        if (shown == 0) {
                            if (checkWifiConnected()) {
                                startActivity(new Intent(ActivityIPCameraDiscovery.this, ActivitySiteSurvey.class));
                            }
                        }
                    }
                });
            }

            catch(Exception e) {
                // dialog errors are ignored
            }
        }
    };

    public void onCloudEnabled(View view) {
    }

    /**
     * Does nothing beyond the Wi-Fi dialog when Wi-Fi is off. Otherwise it prepares the UI and
     * hands the account refresh, the discovery start and the no-cameras timeout to the handler
     * thread.
     */
    private void startScan() {
            if (checkWifiConnected()) { // Check that WiFi is active
                // The receiver is only needed during scanning
                if (!receiverRegistered) {
                    // The flag stops the receiver from being registered twice on repeated scans,
                    // and tells onDestroy to unregister it.
                    receiverRegistered = true;
                    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                if (AccountManager.instance.sendEmails) {
                    showHint();
                    discoveryHint.setText(getInstallingForText());
                }
                else {
                    hideHint(true);
                }
                // Pins the requested orientation to whichever of landscape or portrait is current,
                // so the screen does not rotate while the scan runs.
                setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mainPage.setVisibility(View.INVISIBLE);
                mainPageSecondary.setVisibility(View.INVISIBLE);
                deviceList.setVisibility(View.VISIBLE);
                // Reveals the info icon, so the statistics dialog is reachable from here on.
                headerBar.setRightImageVisibility(View.VISIBLE);

                // This dialog stays up until dismissDialog runs, either from the first supported
                // device in onAccountLoaded or from the timeout.
                showDialog("", "", 3);

                // Runs on the scan thread. The account refresh calls finish before
                // discoveryManager.start, so camera statuses are loaded before devices start
                // arriving.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.instance.updateCameraList(); // Get an updated camera list
                        AccountManager.instance.requestViewerInfo();
                        AccountManager.instance.fetchCameraStatus();
                        discoveryManager.start();
                        // Only one timeout is pending at a time; a second scan while one is
                        // outstanding does not post another.
                        if (!scanTimeoutPosted && handler != null) {
                            scanTimeoutPosted = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If a supported device arrived first, onAccountLoaded has
                                    // already cleared the flag and this runnable skips everything.
                                    // Example: a supported camera at 10 s means nothing happens at
                                    // 25 s.
                                    if (scanTimeoutPosted) {
                                        try {
                                            // Queues a "timeout" statistics event with the
                                            // discovery counts. Any failure here is ignored, so
                                            // the dialog below still appears.
                                            DeviceCounter counter = statsReporter;
                                            ArrayList<DeviceAccount> found = discoveryManager.getDevices();
                                            try {
                                                JSONObject event = new JSONObject();
                                                event.put("action", "timeout");
                                                event.put("checked", DeviceCounter.countResponded(found));
                                                event.put("total", counter.count);
                                                event.put("resolved", DeviceCounter.countDiscovered(found));
                                                event.put("supported", DeviceCounter.countSupported(found));
                                                event.put("installing", DeviceCounter.countActive(found));
                                                event.put("installed", DeviceCounter.countInstalled(found));
                                                event.toString(2);
                                                MetadataQueue queue = counter.activity.getRecorder();
                                                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
                                            } catch (JSONException e) {
                                                // statistics are best effort
                                            }
                                        } catch (Exception e1) {
                                            // statistics are best effort
                                        }
                                        // The flag is cleared before discovery stops, the waiting
                                        // dialog is closed and the no-cameras dialog appears. Its
                                        // dismiss callback does nothing.
                                        scanTimeoutPosted = false;
                                        discoveryManager.stop();
                                        dismissDialog();
                                        showDialogWithListener(AppUtils.getStringOrEmpty(ActivityIPCameraDiscovery.this, R.string.no_cameras_found), AppUtils.getStringOrEmpty(ActivityIPCameraDiscovery.this, R.string.devices_found_none_supported), 0, new MessageDialog.DismissCallback() {
                                            @Override
                                            public void onResult(int shown) {

                                            }
                                        });
                                    }
                                }
                            }, resolveTimeoutMs);
                        }
                    }
                });
            }
    }

    /**
     * Returns true only when the active network is connected and is Wi-Fi. Otherwise it shows the
     * Wi-Fi-required dialog itself, so callers just return on false.
     */
    private boolean checkWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        boolean connected = activeInfo != null && activeInfo.isConnected() && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (!connected) {
            showDialog(AppUtils.getStringOrEmpty(ActivityIPCameraDiscovery.this, R.string.wifi_required), AppUtils.getStringOrEmpty(ActivityIPCameraDiscovery.this, R.string.need_wifi_for_camera_discovery), 0);
        }
        return connected;
    }

    /**
     * On the UI thread and under the list lock, it marks supported devices as installed when a
     * matching AccountManager camera is LIVE or STANDBY. It then sorts the list, copies it into
     * the adapter and schedules one more refresh after 5 seconds if cloudEnabled is set.
     */
    final void refreshDeviceList() {
        runOnUiThread(new Runnable() {  // Update the screen on the UI thread
            @Override
            public void run() {
                synchronized (devices) {
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceAccount account = devices.get(i);
                        // Fill in the deviceId and status for all supported devices
                        if (account.isRecording) {
                            for (int j = 0; j < AccountManager.instance.cameras.size(); j++) {
                                Device device = AccountManager.instance.cameras.get(j);
                                // A camera matches when its info equals the device's phoneId.
                                if (device.info.equals(account.phoneId)) {
                                    account.deviceId = device.deviceId;
                                    if (Device.Status.LIVE.equals(device.status) || Device.Status.STANDBY.equals(device.status)) {
                                        // Only devices not yet registered take frameRate 100 and
                                        // the camera's thumbnail, so a finished install is not
                                        // overwritten.
                                        if (!account.isRegistered) {
                                            // Mark the device as installed
                                            account.frameRate = 100;
                                            account.isRegistered = true;
                                            account.thumbUrl = device.thumbUrl;
                                        }
                                        // The search ends only at a LIVE or STANDBY match; a
                                        // matching camera in another state lets the loop keep
                                        // looking further down the list.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Registered devices come first, then supported ones, then the rest, with ties
                    // ordered by ddnsHost. Example: A registered with host "z", B supported with
                    // "a" and C unsupported with "b" sort as A, B, C.
                    Collections.sort(devices, new Comparator<DeviceAccount>() {
                        @Override
                        public int compare(DeviceAccount a, DeviceAccount b) {
                            if (a.isRegistered && !b.isRegistered) return -1;
                            if (b.isRegistered && !a.isRegistered) return 1;
                            if (a.isRecording && !b.isRecording) return -1;
                            if (b.isRecording && !a.isRecording) return 1;
                            return a.ddnsHost.compareTo(b.ddnsHost);
                        }
                    });
                    AppUtils.refreshAdapter(ActivityIPCameraDiscovery.this, displayedDevices, devices, deviceAdapter, deviceList);
                    // This new Handler is created while running on the UI thread, so the check
                    // runs there 5 seconds later. Clearing cloudEnabled first means each setting
                    // of the flag causes only one extra refresh.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AccountManager.instance.cloudEnabled) {
                                AccountManager.instance.cloudEnabled = false;
                                refreshDeviceList();
                            }
                        }
                    }, 5000);
                }
            }
        });
    }

    // Logs the installer back in; run from onResume(), onBackPressed() and the network receiver
    private final class LoginTask extends AsyncTask {
        /**
         * Both flags start true, so a step that is never reached counts as failed. Example: when
         * register fails, login is skipped and sessionFailed stays true.
         */
        boolean loginFailed = true;
        boolean sessionFailed = true;
        String email = "";
        String password = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog("", "", 3);
            AccountManager.instance.loginType = 1;
            // The previous credentials are copied into the task before AppUtils.logOut, and
            // doInBackground applies them again with setCredentials.
            email = AccountManager.instance.previousEmail;
            password = AccountManager.instance.previousPassword;
            AppUtils.logOut(getApplicationContext());
        }

        @Override
        protected String doInBackground(Object[] objects) {
            AccountManager.instance.setCredentials(email, password);
            // login, fetchInstallerDetails and UserSession.login run only if register(false)
            // succeeded, and the last two only if login succeeded as well.
            loginFailed = !AccountManager.instance.register(false);
            if (!loginFailed) {
                sessionFailed = !AccountManager.instance.login();
            }
            if (!sessionFailed) AccountManager.instance.fetchInstallerDetails();
            if (!sessionFailed) UserSession.instance.login();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            dismissDialog();
            // A server error message is shown once and then cleared. Five known messages are
            // replaced by localized strings; any other text is shown as it is.
            if (loginFailed && AccountManager.instance.lastError != null) {
                Analytics.logPopupView("login_register_error_p");
                String error = AccountManager.instance.lastError;
                if ("Sorry, unknown email/password".equalsIgnoreCase(error)) error = getResources().getString(R.string.unknown_email_password);
                else if ("Unknown username/password".equalsIgnoreCase(error)) error = getResources().getString(R.string.unknown_username_password);
                else if ("Unknown user/password".equalsIgnoreCase(error)) error = getResources().getString(R.string.unknown_user_password);
                else if ("Facebook id is different".equalsIgnoreCase(error)) error = getResources().getString(R.string.facebook_id_is_different);
                else if ("Not authenticated".equalsIgnoreCase(error)) error = getResources().getString(R.string.not_authenticated);
                showDialog("", error, 0);
                AccountManager.instance.lastError = null;
            } else if (loginFailed) { // Failed to contact the server
                Analytics.logPopupView("login_register_timeout_p");
                showDialog("", AppUtils.getStringOrEmpty(ActivityIPCameraDiscovery.this, R.string.network_problem_error_code), 0);
            } else if (sessionFailed) {
                // A session failure with no lastErrorMessage is shown as a network problem.
                // Otherwise handleLoginError deals with it. Neither dialog appears unless isActive
                // is set.
                if (AccountManager.instance.lastErrorMessage == null && isActive) {
                    Analytics.logPopupView("login_register_timeout_p");
                    showDialog("", AppUtils.getStringOrEmpty(ActivityIPCameraDiscovery.this, R.string.network_problem_error_code), 0);
                } else if (isActive) {
                    AppUtils.isNetworkAvailable(ActivityIPCameraDiscovery.this);
                    AppUtils.handleLoginError(ActivityIPCameraDiscovery.this);
                }
            } else {
                // Each put is committed on its own, so the logged-in flag and the user name are
                // saved even if a later step fails.
                AccountManager.instance.prefsEditor.putString("isLoggedIn", "true");
                AccountManager.instance.prefsEditor.commit();
                AccountManager.instance.prefsEditor.putString("user", AccountManager.instance.email);
                AccountManager.instance.prefsEditor.commit();
                // The password is encrypted with passwordCipher when KeyStoreCipher reports its
                // key pair ready.
                if (KeyStoreCipher.keyPairReady)
                    AccountManager.instance.prefsEditor.putString("password", passwordCipher.encrypt(AccountManager.instance.password));
                else
                    AccountManager.instance.prefsEditor.putString("password", AccountManager.instance.password);
                AccountManager.instance.prefsEditor.commit();
                Analytics.logEvent("login", (Bundle) null);
                AccountManager.applyColourScheme(getBaseContext());
                // Marks discovery as finished before the app moves on to the function selection
                // screen.
                discoveryActive = false;
                startActivity(new Intent(ActivityIPCameraDiscovery.this, ActivitySelectFunction.class));
            }
        }
    }

    // Local methods to implement the AccountListener interface
    @Override
    public final void onAccountLoaded(DeviceAccount account) {
        synchronized (devices) {
            if (!devices.contains(account)) devices.add(account);
        }
        refreshDeviceList();
        // A supported device cancels the no-cameras timeout
        if (account.isRecording) {
            // Clearing the flag disarms the pending timeout runnable and closes the waiting dialog
            // opened by startScan.
            if (scanTimeoutPosted) {
                scanTimeoutPosted = false;
                dismissDialog();
            }
            if (!scanStarted) {
                scanStarted = true;
                // The stop is scheduled resolveTimeoutMs after this first supported device.
                // Example: a camera found at 8 s stops discovery at 33 s.
                if (handler != null)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            discoveryManager.stop();
                        }
                    }, resolveTimeoutMs);
            }
        }
    }

    /**
     * Queues a "serviceResolved" statistics event for one device: its host, service name and the
     * supported, display and installed flags. Any failure is ignored.
     */
    @Override
    public final void onAccountSaved(DeviceAccount account) {
        try {
            DeviceCounter counter = statsReporter;
            try {
                JSONObject event = new JSONObject();
                event.put("action", "serviceResolved");
                event.put("hostName", account.serverUrl);
                event.put("serviceName", account.deviceName);
                event.put("supported", account.isRecording);
                event.put("display", account.isSecure);
                event.put("installed", account.isRegistered);
                event.toString(2);
                MetadataQueue queue = counter.activity.getRecorder();
                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
            } catch (JSONException e) {
                // statistics are best effort
            }
        }
        catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Queues a "connection_error" event with the same counts the timeout reports, plus the error
     * text. Any failure is ignored.
     */
    @Override
    public final void onError(String err) {
        try {
            DeviceCounter counter = statsReporter;
            ArrayList<DeviceAccount> found = discoveryManager.getDevices();
            try {
                JSONObject event = new JSONObject();
                event.put("action", "connection_error");
                event.put("checked", DeviceCounter.countResponded(found));
                event.put("total", counter.count);
                event.put("resolved", DeviceCounter.countDiscovered(found));
                event.put("supported", DeviceCounter.countSupported(found));
                event.put("installing", DeviceCounter.countActive(found));
                event.put("installed", DeviceCounter.countInstalled(found));
                event.put("error", err);
                event.toString(2);
                MetadataQueue queue = counter.activity.getRecorder();
                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
            } catch (JSONException e) {
                // statistics are best effort
            }
        }
        catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Counts discovery timeouts. The count is reported as "total" in later events and reset to 0
     * by onConnected.
     */
    @Override
    public final void onTimeout() {
        try {
            statsReporter.count++;
        } catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Queues the SSID and MAC address of the current connection, with the string "null" for both
     * when no WifiManager is given.
     */
    @Override
    public final void onWifiChanged(WifiManager manager) {
        try {
            DeviceCounter counter = statsReporter;
            try {
                JSONObject event = new JSONObject();
                event.put("action", "wifiDetails");
                event.put("SSID", manager == null ? "null" : manager.getConnectionInfo().getSSID());
                event.put("MAC-address", manager == null ? "null" : manager.getConnectionInfo().getMacAddress());
                event.toString(2);
                MetadataQueue queue = counter.activity.getRecorder();
                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
            } catch (JSONException e) {
                // statistics are best effort
            }
        }
        catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Resets the timeout count before queuing the "start" event, so each session's "total" counts
     * only its own timeouts.
     */
    @Override
    public final void onConnected() {
        try {
            DeviceCounter counter = statsReporter;
            try {
                counter.count = 0;
                JSONObject event = new JSONObject();
                event.put("action", "start");
                event.toString(2);
                MetadataQueue queue = counter.activity.getRecorder();
                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
            } catch (JSONException e) {
                // statistics are best effort
            }
        }
        catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Queues a "stop" event with the same counts as the timeout event.
     */
    @Override
    public final void onDisconnected() {
        try {
            DeviceCounter counter = statsReporter;
            ArrayList<DeviceAccount> found = discoveryManager.getDevices();
            try {
                JSONObject event = new JSONObject();
                event.put("action", "stop");
                event.put("checked", DeviceCounter.countResponded(found));
                event.put("total", counter.count);
                event.put("resolved", DeviceCounter.countDiscovered(found));
                event.put("supported", DeviceCounter.countSupported(found));
                event.put("installing", DeviceCounter.countActive(found));
                event.put("installed", DeviceCounter.countInstalled(found));
                event.toString(2);
                MetadataQueue queue = counter.activity.getRecorder();
                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
            } catch (JSONException e) {
                // statistics are best effort
            }
        }
        catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Queues a "complete" event with the same counts as the timeout event.
     */
    @Override
    public final void onCancel() {
        try {
            DeviceCounter counter = statsReporter;
            ArrayList<DeviceAccount> found = discoveryManager.getDevices();
            try {
                JSONObject event = new JSONObject();
                event.put("action", "complete");
                event.put("checked", DeviceCounter.countResponded(found));
                event.put("total", counter.count);
                event.put("resolved", DeviceCounter.countDiscovered(found));
                event.put("supported", DeviceCounter.countSupported(found));
                event.put("installing", DeviceCounter.countActive(found));
                event.put("installed", DeviceCounter.countInstalled(found));
                event.toString(2);
                MetadataQueue queue = counter.activity.getRecorder();
                queue.addEvent(MetadataQueue.EventFactory.wrapEvent("camera_discovery", event), true);
            } catch (JSONException e) {
                // statistics are best effort
            }
        }
        catch (Exception e) {
            // statistics are best effort
        }
    }

    /**
     * Registered by startScan for connectivity broadcasts. Losing Wi-Fi sets wifiLost and, when
     * sendEmails is off, closes the activity.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
            boolean connected = activeInfo != null && activeInfo.isConnected() && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (!connected) {
                wifiLost = true;
                if (!AccountManager.instance.sendEmails) finish();
            } else if (wifiLost) {
                // wifiLost is cleared here, so only the first "connected" broadcast after a loss
                // starts a login.
                if (AccountManager.instance.sendEmails) {
                    wifiLost = false;
                    new LoginTask().execute();
                } else {
                    wifiLost = false;
                }
            }
        }
    };

    /**
     * With sendEmails set, back runs LoginTask and leaves the screen to that task's result.
     * Otherwise a managementType of "i" also opens ActivitySelectFunction before the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (AccountManager.instance.sendEmails) {
            new LoginTask().execute();
        }
        else {
            if(AccountManager.instance.managementType.equals("i")) {
                startActivity(new Intent(ActivityIPCameraDiscovery.this, ActivitySelectFunction.class));
            }
            super.onBackPressed();
            discoveryActive = false;
        }
    }

    /**
     * Flags each pending install's client as released and empties the list. It then posts the
     * scan-thread teardown and unregisters the receiver if startScan registered it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingInstalls != null) {
            for (HikvisionSetup install : pendingInstalls) {
                install.client.released = true;
            }
            pendingInstalls.clear();
        }
        if (handler != null) {
            // The teardown is posted onto the scan thread, so it runs after work already queued
            // there. Quitting the looper drops the timeout and stop runnables that are still
            // delayed.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            discoveryManager.stop();
                            handlerThread.interrupt();
                            handlerThread = null;
                            handler.removeCallbacks(null);
                            handler.getLooper().quit();
                            handler = null;
                        }
                    }
            );
        }
        // The guard is needed because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (receiverRegistered)
            unregisterReceiver(networkReceiver);
    }
}
