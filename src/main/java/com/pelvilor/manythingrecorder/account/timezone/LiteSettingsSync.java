/*
 * Fills a camera device's preferences with its name, the account email and its serial, then
 * defaults for timestamps, recording, motion, alerts, trigger, video and alarm output, and commits
 * the editor. It keeps SettingsSync's uploading, applying and building of settings and differs
 * only in writeDefaults, which leaves out the SuperzoomEnabled and AudioEnabled defaults.
 */
package com.pelvilor.manythingrecorder.account.timezone;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.PreferenceKeys;

/**
 * Difference is that there are simply fewer settings here.
 */
public final class LiteSettingsSync extends SettingsSync {

    public LiteSettingsSync(Device device) {
        super(device);
    }


    /**
     * The device must be a DeviceAccount, since the name and serial are read through a cast, and
     * AccountManager.instance must already be set.
     */
    @Override
    public final void writeDefaults() {
        // These three values go through savePreference, while everything after uses
        // setDefaultPreference.
        AppUtils.savePreference("DeviceName", this.prefs, ((DeviceAccount) this.device).deviceName);
        AppUtils.savePreference("accountShownInSettings", this.prefs, AccountManager.instance.email);
        AppUtils.savePreference("DeviceNumber", this.prefs, ((DeviceAccount) this.device).serial);

        // Both timestamps start from the same default; buildSettings(false) later reads them back
        // as strings parsed to doubles.
        AppUtils.setDefaultPreference("timestamp", this.prefs, (Object)PreferenceKeys.DEFAULT_TIMESTAMP);
        AppUtils.setDefaultPreference("timestampDevice", this.prefs, (Object)PreferenceKeys.DEFAULT_TIMESTAMP);
        // These two values are what buildSettings packs into recordingCommand as s and e, so the
        // defaults give s 1 and e 0.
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
        AppUtils.setDefaultPreference("VideoQuality", this.prefs, (Object)PreferenceKeys.DEFAULT_VIDEO_QUALITY);
        AppUtils.setDefaultPreference("AlarmOutputLength", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_IP_CAM_ALARM_OUTPUT_LENGTH));
        AppUtils.setDefaultPreference("minTimeBetweenAlarmOutputTrigger", this.prefs, Integer.valueOf(PreferenceKeys.DEFAULT_IP_CAM_ALARM_OUTPUT_GAP));
        AppUtils.setDefaultPreference("TriggerAlarmOutput", this.prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_IP_CAM_ALARM_OUTPUT_ALERTS));

        // Commits the shared editor once, after all values above.
        this.editor.commit();
    }
}
