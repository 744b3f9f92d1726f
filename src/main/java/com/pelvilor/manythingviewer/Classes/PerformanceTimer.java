/*
 * Collects named timing entries for one session and sends them once as a timing event through
 * MetadataQueue, together with the network type and app version. setup must run first, since it
 * creates the entry list and resets the flags. start then opens recording, recordLap adds
 * intervals, and finish closes the session. Each entry is a one-key JSON object mapping a name to
 * seconds with two decimals.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PerformanceTimer {
    /**
     * Correction added to the device clock; currentTimeMs applies it only when its magnitude
     * exceeds 20 ms.
     */
    public double clockOffset;
    private Context context;
    private final long lapIntervalMs = 20;
    private double lastLapTime;
    private final int maxEntries = 25;
    private String sessionName;
    private double startTime;
    public boolean started;

    public boolean timingEnabled;
    public boolean finished;

    public JSONObject report;

    public ArrayList<Object> entries;

    private JSONObject networkInfo;

    public PerformanceTimer(Context context) {
        this.context = context;
    }

    public final void setup(String sessionName) {
        this.entries = new ArrayList<>();
        this.sessionName = sessionName;
        this.started = false;
        this.finished = false;
        this.timingEnabled = false;
        String networkType = "unknown";
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Any connected network that is not the mobile type is reported as wifi.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            networkType = "offline";
        } else if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            networkType = "wifi";
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkType = "wwan";
        }
        String appVersionLabel = AppUtils.getAppVersionLabel();
        this.networkInfo = new JSONObject();
        try {
            this.networkInfo.put("network", networkType);
            this.networkInfo.put("version", appVersionLabel);
        } catch (JSONException unused) {
        }
    }

    public final void start() {
        this.started = true;
        // The start mark is recorded before startTime is set, and its value is the absolute clock
        // time in seconds rather than an interval.
        recordMark("start");
        this.startTime = currentTimeMs();
    }

    private void recordMark(String name) {
        addEntry(currentTimeMs(), name, true);
    }

    public final void recordLap(String name) {
        double millis = 0.0;
        // The lap is the time since the last accepted entry; while lastLapTime is still 0 the lap
        // is recorded as 0.00.
        if (this.lastLapTime > 0.0d) {
            millis = currentTimeMs() - this.lastLapTime;
        }
        addEntry(millis, name, true);
    }

    private double currentTimeMs() {
        // Example: an offset of 15 is ignored, while -300 moves every reading 300 ms earlier.
        if (Math.abs(this.clockOffset) > 20.0d) {
            return ((double) System.currentTimeMillis()) + this.clockOffset;
        }
        return (double) System.currentTimeMillis();
    }

    private void addEntry(double millis, String name, boolean capped) {
        // Entries are dropped before start and after finish, and capped calls are dropped once the
        // list holds more than 25; because the check is <=, capped entries can reach 26. Uncapped
        // entries such as total skip the limit.
        if (this.started && !this.finished && (!capped || this.entries.size() <= 25)) {
            double currentTimeMs = currentTimeMs();
            // Locale.US keeps the decimal point a dot, e.g. 1234 ms becomes 1.23.
            String seconds = String.format(Locale.US, "%.2f", millis / 1000.0d);
            JSONObject entry = new JSONObject();
            try {
                entry.put(name, seconds);
            } catch (JSONException unused) {
            }
            this.entries.add(entry);
            this.lastLapTime = currentTimeMs;
        }
    }

    public final void finish() {
        // stop and total are added only when timing was enabled, but the event is sent either way;
        // a second call sends nothing because finished is already set.
        if (this.started && this.timingEnabled) {
            recordMark("stop");
            addEntry(currentTimeMs() - this.startTime, "total", false);
            this.started = false;
        }
        if (!this.finished) {
            JSONObject object = MetadataQueue.INSTANCE.eventFactory.timingEvent(this.entries, this.sessionName, this.report, this.networkInfo);
            MetadataQueue.INSTANCE.addEvent(object, true);
            this.finished = true;
        }
    }
}
