/*
 * Declares the callbacks an account workflow reports through: loaded, saved, connected,
 * disconnected, error text, timeout, Wi-Fi change and cancel.
 */
package com.pelvilor.manythingrecorder.account;

import android.net.wifi.WifiManager;

public interface AccountListener {

    void onAccountLoaded(DeviceAccount item);
    void onAccountSaved(DeviceAccount item);
    void onConnected();
    void onDisconnected();
    void onError(String message);
    void onTimeout();
    void onWifiChanged(WifiManager wm);
    void onCancel();
}
