/*
 * Moves a camera's settings between local preferences and JSON. buildSettings copies every stored
 * preference into a JSON object, adds both motion grids, a timestamp and a recordingCommand object
 * holding the start and end values. uploadSettings places that object in the request from
 * getSettingsJson and passes it to AccountManager.addCamera. applyRemoteSettings writes each
 * received key into the editor and splits recordingCommand back into its start and end keys before
 * notifying the listener. Reads and writes both hold the inherited lock.
 */
package com.pelvilor.manythingrecorder.account.timezone;

import android.util.Log;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.settings.MotionGridStore;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.PreferenceKeys;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSync extends CameraController {

    private final String tag = SettingsSync.class.getSimpleName();

    public SettingsSync(Device device) {
        super(device, null);
    }


    @Override
    public final void uploadSettings(String[] structures) {
        try {
            JSONObject jSettings = buildSettings(true);
            JSONObject request = getSettingsJson();
            // getSettingsJson must supply a "metadata" array, or the JSONException is caught and
            // nothing is uploaded.
            request.getJSONArray("metadata").put(new JSONObject().put("settings_data", jSettings));

            // The body sent is an object whose data field is the request, with the built settings
            // as settings_data in one new entry of its metadata array.
            new StringBuilder("Request:").append(request.toString(2));
            JSONObject os = new JSONObject();
            os.put("data", request);

            AccountManager.instance.addCamera(this.device, os);
        } catch (JSONException e) {
            e.toString();
        }
    }

    @Override
    public final void applyRemoteSettings(JSONObject settings) {
        try {
            synchronized (this.lock) {
                if (settings == null || settings.length() == 0) {
                    return;
                }

                Iterator<String> i = settings.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    // Every key is written as received, recordingCommand included, and its start
                    // and end keys are then added on top.
                    AppUtils.putPreferenceValue(key, settings.get(key), this.editor);
                }

                // If recordingCommand is not an object or lacks its start or end field, only the
                // separate start and end keys are skipped; the rest is still committed.
                JSONObject recordingCommand = settings.optJSONObject("recordingCommand");
                if (recordingCommand != null && recordingCommand.has("s") && recordingCommand.has("e")) {
                    AppUtils.putPreferenceValue("recordingCommandStart", recordingCommand.get("s"), this.editor);
                    AppUtils.putPreferenceValue("recordingCommandEnd", recordingCommand.get("e"), this.editor);
                }

                this.editor.commit();
            }
            // The listener runs after the commit and outside the lock.
            if (this.listener != null) {
                this.listener.onSettingsChanged();
            }
        } catch (Exception e) {
            Log.e(tag, "Failed to read settings", e);
        }
    }

    @Override
    public final JSONObject buildSettings(boolean timestamps) {
        JSONObject jSettings = new JSONObject();
        try {
            synchronized (this.lock) {
                this.settingsMap = this.prefs.getAll();

                Iterator<String> i = this.settingsMap.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    jSettings.put(key, this.settingsMap.get(key));
                }

                jSettings.put("motionGridFront", MotionGridStore.getMotionGridJson(true, this.prefs));
                jSettings.put("motionGridBack", MotionGridStore.getMotionGridJson(false, this.prefs));

                // With timestamps, the stored timestamp copied above is replaced by the current
                // time in seconds, so 1500 ms gives 1.5, and setTimestamp records it;
                // timestampDevice keeps its stored value.
                if (timestamps) {
                    double now = ((double) System.currentTimeMillis()) / 1000.0;
                    jSettings.put("timestamp", now);
                    setTimestamp(now);
                } else {
                    // Without timestamps both values are parsed from stored strings, and a missing
                    // key gives 2.0.
                    jSettings.put("timestamp", Double.parseDouble(this.prefs.getString("timestamp", "2")));
                    jSettings.put("timestampDevice", Double.parseDouble(this.prefs.getString("timestampDevice", "2")));
                }
                JSONObject recordingCommand = new JSONObject();
                // org.json's put with a null value leaves the field out, so a missing start or end
                // key drops s or e.
                recordingCommand.put("s", this.settingsMap.get("recordingCommandStart"));
                recordingCommand.put("e", this.settingsMap.get("recordingCommandEnd"));
                jSettings.put("recordingCommand", recordingCommand);
            }

        } catch (Exception e) {
            new StringBuilder("Failed to build settings: ").append(e);
        }
        return jSettings;
    }

    @Override
    public void writeDefaults() {
        AppUtils.savePreference("DeviceName", this.prefs, ((DeviceAccount) this.device).deviceName);
        AppUtils.savePreference("accountShownInSettings", this.prefs, AccountManager.instance.email);
        AppUtils.savePreference("DeviceNumber", this.prefs, ((DeviceAccount) this.device).serial);

        AppUtils.setDefaultPreference("timestamp", this.prefs, (Object)PreferenceKeys.DEFAULT_TIMESTAMP);
        AppUtils.setDefaultPreference("timestampDevice", this.prefs, (Object)PreferenceKeys.DEFAULT_TIMESTAMP);
        AppUtils.setDefaultPreference("recordingCommandStart", this.prefs, Long.valueOf(1));
        AppUtils.setDefaultPreference("recordingCommandEnd", this.prefs, Long.valueOf(0));
        AppUtils.setDefaultPreference("MotionSensitivity", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_MOTION_SENSITIVITY));
        AppUtils.setDefaultPreference("notificationAlerts", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_NOTIFICATION_ALERTS));
        AppUtils.setDefaultPreference("minTimeBetweenNotifications", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_MIN_TIME_BETWEEN_NOTIFICATIONS));
        AppUtils.setDefaultPreference("emailAlerts", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_EMAIL_ALERTS));
        AppUtils.setDefaultPreference("minTimeBetweenEmails", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_MIN_TIME_BETWEEN_EMAILS));
        AppUtils.setDefaultPreference("DisplayStreamInfo", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_DISPLAY_STREAM_INFO));
        AppUtils.setDefaultPreference("sessionInProgress", this.prefs, Boolean.valueOf(true));
        AppUtils.setDefaultPreference("emailWhenOffline", this.prefs, Boolean.valueOf(AppConstants.enableCache));
        AppUtils.setDefaultPreference("notificationWhenOffline", this.prefs, Boolean.valueOf(AppConstants.enableCrashReport));
        AppUtils.setDefaultPreference("DisplayTimestamp", this.prefs, Boolean.valueOf(true));
        AppUtils.setDefaultPreference("AutoSensitivityAdjust", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_AUTO_SENSITIVITY_ADJUST));
        AppUtils.setDefaultPreference("CameraLocation", this.prefs, (Object)PreferenceKeys.DEFAULT_IP_CAM_LOCATION);
        AppUtils.setDefaultPreference("TriggerType", this.prefs, (Object)PreferenceKeys.DEFAULT_IP_CAM_TRIGGER_TYPE);
        AppUtils.setDefaultPreference("AlarmOutputLength", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_IP_CAM_ALARM_OUTPUT_LENGTH));
        AppUtils.setDefaultPreference("minTimeBetweenAlarmOutputTrigger", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_IP_CAM_ALARM_OUTPUT_GAP));
        AppUtils.setDefaultPreference("TriggerAlarmOutput", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_IP_CAM_ALARM_OUTPUT_ALERTS));
        AppUtils.setDefaultPreference("VideoQuality", this.prefs, (Object)PreferenceKeys.DEFAULT_VIDEO_QUALITY);
        AppUtils.setDefaultPreference("SuperzoomEnabled", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_SUPERZOOM_ENABLED));

        if (((DeviceAccount) this.device).autoReconnect) {
            AppUtils.setDefaultPreference("AudioEnabled", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_IP_CAM_AUDIO_ENABLED));
        }

        // One commit covers every value set above.
        this.editor.commit();
    }
}
