/*
 * Lists cameras found on the local Wi-Fi network so the user can select some and go on to reset
 * their password. Discovery runs on a background HandlerThread: AccountManager refreshes its
 * camera data, then MdnsDiscovery reports each camera to onAccountLoaded, which adds it to cameras
 * and rebuilds the shown list on the UI thread. A give-up timer shows a "no cameras found" dialog
 * if nothing arrives in time, and a second timer stops scanning some time after the first camera
 * arrives. Selected cameras are passed to ActivityResetPassword through the static sharedCameras
 * list, and any connectivity change that leaves no connected Wi-Fi finishes the activity.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvilor.manythingrecorder.account.AccountListener;
import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.DeviceListAdapter;
import com.pelvilor.manythingrecorder.account.MdnsDiscovery;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar.HeaderClickListener;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityIPCameraChangePassword extends
        ActivityPelvilorActivity implements AccountListener {

    private final String logTag = ActivityIPCameraChangePassword.class
            .getSimpleName();

    private ListView cameraList;

    /**
     * Every camera reported by discovery; each access in this class is inside
     * synchronized(cameras), because onAccountLoaded and the UI-thread refresh may run on
     * different threads.
     */
    private ArrayList<DeviceAccount> cameras;

    /**
     * Backing list of the adapter; refreshCameraList passes it together with cameras to
     * AppUtils.refreshAdapter instead of handing cameras to the adapter directly.
     */
    private ArrayList<DeviceAccount> visibleCameras;

    private DeviceListAdapter cameraAdapter;

    /**
     * Bound to workThread's looper, so the runnables posted to it run off the UI thread; onDestroy
     * sets it to null.
     */
    Handler workHandler;

    private HandlerThread workThread;

    MdnsDiscovery cameraScanner;

    /**
     * True while the first camera is still awaited. It is cleared either by the first
     * onAccountLoaded or by the give-up runnable, and whichever clears it first decides the
     * outcome.
     */
    boolean giveUpPending = false;

    /**
     * 15000 ms, so the "no cameras found" dialog appears 15 seconds after scanning starts if no
     * camera has arrived.
     */
    private final int retryDelayMs = 15000;

    /**
     * 25000 ms, so scanning stops 25 seconds after the first camera is reported.
     */
    private final int timeoutMs = 25000;

    private boolean receiverRegistered = false;

    /**
     * Makes sure the stop-scanning timer is posted only once, so later cameras do not extend it.
     */
    private boolean timeoutScheduled = false;

    /**
     * Static so ActivityResetPassword can read the selection. The assignment in onRightClick
     * stores the cameras list object itself, not a copy.
     */
    public static ArrayList<DeviceAccount> sharedCameras;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcamera_change_password);

        HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header),
                this);
        header.setCenterTextVisibility(ListView.VISIBLE);
        header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.select_cameras));
        header.setRightText(AppUtils.getStringOrEmpty(this, R.string.next));
        header.listener = nextButtonListener;

        cameraList = (ListView) findViewById(R.id.thirdPartyDeviceList);
        cameras = new ArrayList<DeviceAccount>();
        visibleCameras = new ArrayList<DeviceAccount>();
        cameraAdapter = new DeviceListAdapter(this, visibleCameras);
        cameraAdapter.viewMode = 1;
        cameraList.setAdapter(cameraAdapter);
        cameraList.setOnItemClickListener(itemClickListener);
        cameraScanner = new MdnsDiscovery(this, this);
        // Start a thread to do network operations, register for network state
        // changes
        workThread = new HandlerThread(logTag);
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // The guard keeps the receiver from being registered twice and tells onDestroy whether it
        // must be unregistered.
        if (!receiverRegistered) {
            receiverRegistered = true;
            registerReceiver(wifiLossReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        cameraList.setVisibility(ListView.VISIBLE);
        // The loading dialog stays until the first camera arrives or the give-up timer fires.
        showDialog("", "", 3);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // These AccountManager calls run in order on the work thread before scanning
                // starts; refreshCameraList later matches discovered accounts against
                // AccountManager.instance.cameras.
                AccountManager.instance.updateCameraList();
                AccountManager.instance.requestViewerInfo();
                AccountManager.instance.fetchCameraStatus();
                cameraScanner.start();
                if (!giveUpPending) {
                    giveUpPending = true;
                    // Give up if no camera was found in time
                    workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because onAccountLoaded may have cleared the flag
                            // while this delayed runnable was waiting; the runnable itself is
                            // never removed.
                            if (giveUpPending) {
                                giveUpPending = false;
                                cameraScanner.stop();
                                dismissDialog();
                                showDialogWithListener(
                                        AppUtils.getStringOrEmpty(ActivityIPCameraChangePassword.this,
                                                R.string.no_cameras_found),
                                        AppUtils.getStringOrEmpty(ActivityIPCameraChangePassword.this,
                                                R.string.no_compatible_cameras_found),
                                        0,
                                        new MessageDialog.DismissCallback() {
                                            @Override
                                            public void onResult(int index) {
                                                // Dismissing the "no cameras" dialog leaves the
                                                // screen through the normal back handling.
                                                ActivityIPCameraChangePassword.this
                                                        .onBackPressed();
                                            }
                                        });
                            }
                        }
                    }, retryDelayMs);
                }

            }
        });

    }

    // Network Status broadcast receiver to check when the network status
    // changes
    private BroadcastReceiver wifiLossReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // Connected means only an active network that is connected and of Wi-Fi type. Mobile
            // data or no network at all finishes the activity.
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connected = true;
            }
            if (!connected) {
                // If the app has lost wifi, finish() the activity
                finish();
            }
        }

    };

    private HeaderClickListener nextButtonListener = new HeaderClickListener() {
        @Override
        public void onRightClick() {
            // Counts the selected cameras; for example three listed cameras with one selected give
            // a count of 1, which is enough to move on.
            synchronized (cameras) {
                int selectedCameras = 0;
                for (int i = 0; i < cameras.size(); i++) {
                    DeviceAccount camera = cameras.get(i);
                    if (camera.isSelected) {
                        selectedCameras++;
                    }
                }

                if (selectedCameras > 0) {
                    // Move to next screen
                    sharedCameras = cameras;
                    Intent intent = new Intent(ActivityIPCameraChangePassword.this,
                            ActivityResetPassword.class)
                            .putExtra("ResetModeKey", 1);
                    startActivityInternal(intent, false);
                } else {
                    showDialog("", AppUtils.getStringOrEmpty(ActivityIPCameraChangePassword.this, R.string.select_cameras),
                            10);
                }
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Item clicks only rebuild the list; nothing in this listener changes isSelected.
            refreshCameraList();
        }
    };

    private void refreshCameraList() {
        // Drop cameras that are not recording, then sort by registered status,
        // recording status, and then alphabetically

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                synchronized (cameras) {

                    for (int i = 0; i < cameras.size(); i++) {
                        DeviceAccount account = cameras.get(i);
                        // Accounts that are not recording are removed, and i is decremented so the
                        // element that moves into slot i is still checked: for [A not recording,
                        // B], A is removed, i goes from 0 to -1 and back to 0, and B is checked
                        // next.
                        if (account.isRecording) {

                            for (int j = 0; j < AccountManager.instance.cameras
                                    .size(); j++) {
                                Device camera = AccountManager.instance.cameras
                                        .get(j);

                                // A recording account matches an AccountManager camera when the
                                // camera's info equals its phoneId and the camera is LIVE or
                                // STANDBY. The first match is used, and only an account that is
                                // not yet registered gets the registered flag, frame rate,
                                // thumbnail and a cleared selection.
                                if (camera.info.equals(account.phoneId)
                                        && (Device.Status.LIVE
                                        .equals(camera.status) || Device.Status.STANDBY
                                        .equals(camera.status))) {
                                    if (!account.isRegistered) {
                                        account.frameRate = 100;
                                        account.isRegistered = true;
                                        account.isSelected = false;
                                        account.thumbUrl = camera.thumbUrl;
                                    }
                                    break;
                                }
                            }
                            // Registered accounts are moved to the front; the sort below then sets
                            // the final order.
                            if (account.isRegistered) {
                                cameras.remove(i);
                                cameras.add(0, account);
                            }
                        } else {
                            cameras.remove(i);
                            i--;
                        }
                    }

                    // Registered accounts come first, then recording ones, then ascending
                    // ddnsHost. For example, a registered camera sorts before an unregistered one
                    // whatever its host, and with equal flags "cam-a" sorts before "cam-b".
                    Collections.sort(cameras, new Comparator() {
                        @Override
                        public int compare(Object obj, Object obj1) {
                            DeviceAccount object = (DeviceAccount) obj;
                            DeviceAccount object1 = (DeviceAccount) obj1;
                            if (object.isRegistered && !object1.isRegistered) {
                                return -1;
                            } else if (object1.isRegistered && !object.isRegistered) {
                                return 1;
                            } else if (object.isRecording && !object1.isRecording) {
                                return -1;
                            } else if (object1.isRecording && !object.isRecording) {
                                return 1;
                            } else {
                                return object.ddnsHost
                                        .compareTo(object1.ddnsHost);
                            }
                        }
                    });
                    AppUtils.refreshAdapter(ActivityIPCameraChangePassword.this, visibleCameras, cameras, cameraAdapter,
                            cameraList);
                }
            }
        });
    }

    @Override
    public final void onAccountLoaded(final DeviceAccount account) {
        synchronized (cameras) {
            // contains uses equals, so an account reported more than once is added only once,
            // while the list is still refreshed each time.
            if (!cameras.contains(account)) {
                cameras.add(account);
            }
        }
        refreshCameraList();
        // The first camera cancels the pending give-up and closes the loading dialog.
        if (giveUpPending) {
            giveUpPending = false;
            dismissDialog();
        }

        if (!timeoutScheduled) {
            timeoutScheduled = true;
            // Stop scanning some time after the first camera was found
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String tag = logTag;
                    cameraScanner.stop();
                }
            }, timeoutMs);
        }
    }

    /**
     * The remaining AccountListener callbacks are left empty; only onAccountLoaded affects this
     * screen.
     */
    @Override
    public final void onWifiChanged(WifiManager wifiManager) {
    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onAccountSaved(DeviceAccount account) {
    }

    @Override
    public final void onError(String error) {
    }

    @Override
    public final void onTimeout() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            // Cleanup is posted to the work thread, so it runs after work already queued there; it
            // stops the scanner and quits the thread's looper.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraScanner.stop();
                    workThread.interrupt();
                    workThread = null;
                    workHandler.removeCallbacks(null);
                    workHandler.getLooper().quit();
                    workHandler = null;
                }
            });
        }
        // Unregistered on the UI thread, and only when onCreate registered it.
        if (receiverRegistered) {
            unregisterReceiver(wifiLossReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on return to this screen, so changes in AccountManager's camera states
        // are reflected.
        refreshCameraList();
    }

    public final void onCloseRequested() {
        finish();
    }

}
