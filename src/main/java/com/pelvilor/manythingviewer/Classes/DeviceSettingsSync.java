/*
 * Keeps a camera's settings in SharedPreferences in step with JSON exchanged with a remote peer.
 * applyRemoteSettings merges an incoming JSON object into the preferences, buildSettings turns the
 * preferences back into JSON with a timestamp, and writeDefaults seeds starting values. The first
 * two hold the inherited lock around their preference and editor work. Both reshape the nested
 * recordingCommand object to and from two flat keys, so each can read what the other writes.
 */
package com.pelvilor.manythingviewer.Classes;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.pelvilor.manythingrecorder.settings.MotionGridStore;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.PreferenceKeys;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSettingsSync extends CameraController {

	private static final String logTag = CameraController.class.getSimpleName();

	public DeviceSettingsSync(Device device, Activity activity) {
		super(device, activity);
	}

	/**
	 * Same as the two-argument form, then sets the listener that applyRemoteSettings notifies
	 * after committing.
	 */
	public DeviceSettingsSync(Device device, Activity activity, CameraController.CameraStatusListener cc) {
		this(device, activity);
		listener = cc;
	}

	@Override
	public final void applyRemoteSettings(JSONObject jsonOb) {
		try {
			synchronized (lock) {
				// Null or empty input returns before anything is written or the listener is
				// called.
				if (jsonOb==null || jsonOb.length() == 0) {
					return;
				}
				// Every key is first copied as-is; the special cases below then overwrite chosen
				// keys in the same uncommitted edit, so their values win.
				Iterator<?> keys = jsonOb.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Object obj = jsonOb.get(key);
					AppUtils.putPreferenceValue(key, obj, editor);
				}
				// When the device is connected, identity fields sent by the peer are replaced with
				// this device's own values, but only for keys the incoming object names.
				if (device.connected) {
					if (jsonOb.has("Version"))
						editor.putString("Version", AppUtils.getAppVersionLabel());
					if (jsonOb.has("VersionNumber"))
						editor.putString("VersionNumber", "6.6.0");
					if (jsonOb.has("DeviceDetails"))
						editor.putString("DeviceDetails", android.os.Build.MODEL);
					if (jsonOb.has("accountShownInSettings"))
						editor.putString("accountShownInSettings", AccountManager.instance.email);
					if (jsonOb.has("DeviceNumber")) {
						// The device number is the second dot-separated part of the user id, so
						// "abc.42" gives "42". Both "abc" and "abc." split into a single part, so
						// a debug event is queued and "0" is stored instead.
						if (UserSession.instance.userId.split("\\.").length < 2) {
							MetadataQueue.INSTANCE.addEvent(MetadataQueue.INSTANCE.eventFactory.androidDebugEvent("uidd was incorrect. uidd: " + UserSession.instance.userId), false);
							editor.putString("DeviceNumber", "0");
						} else {
							editor.putString("DeviceNumber", UserSession.instance.userId.split("\\.")[1]);
						}
					}
				}
				// Both "s" and "e" are needed; buildSettings leaves out either one when its
				// preference is missing, and such an object is then ignored here.
				JSONObject o = jsonOb.optJSONObject("recordingCommand");
				if (o != null && o.has("s") && o.has("e")) {
					AppUtils.putPreferenceValue("recordingCommandStart", o.get("s"), editor);
					AppUtils.putPreferenceValue("recordingCommandEnd", o.get("e"), editor);
				}
				// Timestamps are kept as strings. getDouble accepts a number or a numeric string,
				// while a non-numeric value throws, which skips the commit and the notification.
				if (jsonOb.has("timestamp")) {
					double ts3 = jsonOb.getDouble("timestamp");
					editor.putString("timestamp", Double.toString(ts3));
				}
				if (jsonOb.has("timestampDevice")) {
					double tsd = jsonOb.getDouble("timestampDevice");
					editor.putString("timestampDevice", Double.toString(tsd));
				}
				// A present key whose value is not a JSON array is stored as the text of an empty
				// array.
				if (jsonOb.has("motionGridBack")) {
					JSONArray jArray = new JSONArray();
					JSONArray grid = jsonOb.optJSONArray("motionGridBack");
					if (grid == null) {
						grid = jArray;
					}
					editor.putString("motionGridBack", grid.toString());
				}
				if (jsonOb.has("motionGridFront")) {
					JSONArray jArray = new JSONArray();
					JSONArray grid = jsonOb.optJSONArray("motionGridFront");
					if (grid == null) {
						grid = jArray;
					}
					editor.putString("motionGridFront", grid.toString());
				}
				// Only "0"/"1" and "false"/"true" become a boolean; getString turns a JSON number
				// or boolean into its text, so 1 or true also match. Any other value keeps
				// whatever the generic loop stored.
				if (jsonOb.has("TorchStatus")) {
					if (jsonOb.getString("TorchStatus").equals("0") || jsonOb.getString("TorchStatus").equals("1")) {
						if (jsonOb.getString("TorchStatus").equals("0")) {
							editor.putBoolean("TorchStatus", false);
						} else {
							editor.putBoolean("TorchStatus", true);
						}
					} else if (jsonOb.getString("TorchStatus").equals("false") || jsonOb.getString("TorchStatus").equals("true")) {
						if (jsonOb.getString("TorchStatus").equals("false")) {
							editor.putBoolean("TorchStatus", false);
						} else {
							editor.putBoolean("TorchStatus", true);
						}
					}
				}
				editor.commit();
			}
			// Notified outside the lock, and only after the commit succeeded.
			if (listener != null) {
				listener.onSettingsChanged();
			}
		} catch (Exception e) {
			// Any exception abandons the rest of the merge as well as the listener call.
			Log.e(logTag, "Failed to read settings: " + e, e);
		}
	}

	@Override
	public final JSONObject buildSettings(boolean updateTimestamp) {
		JSONObject jsonOb = new JSONObject();
		try {
			synchronized(lock) {
				// Starts from a snapshot of every stored preference; the two motion grids are then
				// replaced by MotionGridStore's JSON form rather than their stored text.
				settingsMap = prefs.getAll();
				for (String key : settingsMap.keySet()) {
					jsonOb.put(key, settingsMap.get(key));
				}
				jsonOb.put("motionGridFront", MotionGridStore.getMotionGridJson(true, prefs));
				jsonOb.put("motionGridBack", MotionGridStore.getMotionGridJson(false, prefs));

				if (updateTimestamp) {
					// The new timestamp is in seconds and always moves forward: with a stored
					// 500.0 and a clock reading of 450.2 it becomes 501.0, while a clock reading
					// of 600.7 gives 600.7.
					double newTimestamp = Math.max(getTimestamp() + 1, (System.currentTimeMillis() / 1000.0));

					if (device.connected) {
						jsonOb.put("timestamp", newTimestamp);
						jsonOb.put("timestampDevice", newTimestamp);
					} else {
						jsonOb.put("timestamp", newTimestamp);
						jsonOb.put("timestampDevice", Double.parseDouble(prefs.getString("timestampDevice", "2")));
					}

					setTimestamp(newTimestamp);
				} else {
					// Without an update, both timestamps are echoed from preferences, where they
					// are kept as strings, and parsed back to doubles.
					jsonOb.put("timestamp", Double.parseDouble(prefs.getString("timestamp", "2")));
					jsonOb.put("timestampDevice", Double.parseDouble(prefs.getString("timestampDevice", "2")));
				}
				JSONObject s = new JSONObject();
				// JSONObject.put with a null value drops the key, so a missing preference yields
				// an object without "s" or "e".
				s.put("s", settingsMap.get("recordingCommandStart"));
				s.put("e", settingsMap.get("recordingCommandEnd"));
				jsonOb.put("recordingCommand", s);
			}
		} catch (Exception e) {
			// Errors are swallowed, and whatever was added before the failure is returned.
			new StringBuilder("Failed to build settings: ").append(e);
		}
		return jsonOb;
	}

	@Override
	public final void writeDefaults() {
		/*useful-ish defaults*/
		AppUtils.savePreference("VersionNumber", prefs, "6.6.0");
		// The identity values are written through savePreference on every call; the rest below go
		// through setDefaultPreference.
		AppUtils.savePreference("DeviceName", prefs, this.getDeviceName());
		AppUtils.savePreference("accountShownInSettings",prefs,AccountManager.instance.email);
		AppUtils.savePreference("Version", prefs, AppUtils.getAppVersionLabel());
		// Same device-number rule as applyRemoteSettings: the second dot-separated part of the
		// user id, or "0" with a debug event when there is none.
		if (UserSession.instance.userId.split("\\.").length<2) {
			MetadataQueue.INSTANCE.addEvent(MetadataQueue.INSTANCE.eventFactory.androidDebugEvent("uidd was incorrect. uidd: " + UserSession.instance.userId), false);
			AppUtils.savePreference("DeviceNumber", prefs, "0");
		} else {
			AppUtils.savePreference("DeviceNumber", prefs, UserSession.instance.userId.split("\\.")[1]);
		}
		// The front-camera choice is seeded only on hardware that has a front camera.
		if (hasFrontCamera()) {
			AppUtils.setDefaultPreference("FrontFacingCamera", prefs, Boolean.valueOf(false));
		}
		AppUtils.setDefaultPreference("timestamp", prefs, (Object) PreferenceKeys.DEFAULT_TIMESTAMP);
		AppUtils.setDefaultPreference("timestampDevice", prefs, (Object) PreferenceKeys.DEFAULT_TIMESTAMP);
		AppUtils.setDefaultPreference("AndroidEncoderResolution", prefs, (Object) PreferenceKeys.DEFAULT_ENCODER_RESOLUTION);
		AppUtils.setDefaultPreference("VideoQualityWiFi", prefs, (Object) PreferenceKeys.DEFAULT_BITRATE_WIFI);
		AppUtils.setDefaultPreference("VideoQualityCellular", prefs, (Object) PreferenceKeys.DEFAULT_BITRATE_CELLULAR);
		AppUtils.setDefaultPreference("iOSVersion", prefs, (Object) "");
		AppUtils.setDefaultPreference("MotionSensitivity", prefs, Integer.valueOf(PreferenceKeys.DEFAULT_MOTION_SENSITIVITY));
		AppUtils.setDefaultPreference("AudioSensitivity", prefs, Integer.valueOf(PreferenceKeys.DEFAULT_AUDIO_SENSITIVITY));
		AppUtils.setDefaultPreference("minTimeBetweenNotifications", prefs, Integer.valueOf(PreferenceKeys.DEFAULT_MIN_TIME_BETWEEN_NOTIFICATIONS));
		AppUtils.setDefaultPreference("minTimeBetweenEmails", prefs, Integer.valueOf(PreferenceKeys.DEFAULT_MIN_TIME_BETWEEN_EMAILS));
		AppUtils.setDefaultPreference("ScreenDimmer", prefs, Integer.valueOf(2));
		AppUtils.setDefaultPreference("StillImageInterval", prefs, Integer.valueOf(3));
		AppUtils.setDefaultPreference("NoNetworkBehaviour", prefs, Integer.valueOf(PreferenceKeys.DEFAULT_NO_NETWORK_BEHAVIOUR));
		AppUtils.setDefaultPreference("AndroidEncoderResolution", prefs, (Object) PreferenceKeys.DEFAULT_ENCODER_RESOLUTION);
		AppUtils.setDefaultPreference("AudioSensitivity", prefs, Integer.valueOf(PreferenceKeys.DEFAULT_AUDIO_SENSITIVITY));
		AppUtils.setDefaultPreference("CameraFocusMode", prefs, (Object) PreferenceKeys.DEFAULT_CAMERA_FOCUS);
		AppUtils.setDefaultPreference("OrientationLock", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_ORIENTATION_LOCK));
		AppUtils.setDefaultPreference("DeleteWhenDiskFull", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_DELETE_WHEN_DISK_FULL));
		AppUtils.setDefaultPreference("sessionInProgress", prefs, Boolean.valueOf(false));
		AppUtils.setDefaultPreference("notificationAlerts", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_NOTIFICATION_ALERTS));
		AppUtils.setDefaultPreference("emailAlerts", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_EMAIL_ALERTS));
		AppUtils.setDefaultPreference("AllowMobileData", prefs, Boolean.valueOf(false));
		AppUtils.setDefaultPreference("MuteAudio", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_MUTE_AUDIO));
		AppUtils.setDefaultPreference("StillsOnly", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_STILLS_ONLY_MODE));
		AppUtils.setDefaultPreference("DisplayStreamInfo", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_DISPLAY_STREAM_INFO));
		AppUtils.setDefaultPreference("LowLatencyViewing",prefs,Boolean.valueOf(true));
		AppUtils.setDefaultPreference("RecordOnMotionEnabled", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_RECORD_ON_MOTION));
		AppUtils.setDefaultPreference("AutoSensitivityAdjust", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_AUTO_SENSITIVITY_ADJUST));
		AppUtils.setDefaultPreference("PlaySoundOnAlert", prefs, Boolean.valueOf(false));
		AppUtils.setDefaultPreference("enableSoundDetection", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_ENABLE_RECORD_ON_SOUND));
		AppUtils.setDefaultPreference("PrioritiseLiveOverChunks", prefs, Boolean.valueOf(PreferenceKeys.DEFAULT_PRIORITISE_LIVE_OVER_CHUNKS));
		AppUtils.setDefaultPreference("emailWhenOffline",prefs, Boolean.valueOf(AppConstants.enableCache));
		AppUtils.setDefaultPreference("notificationWhenOffline",prefs, Boolean.valueOf(AppConstants.enableCrashReport));
		// The command windows start as 0 to 1; buildSettings reads the recording pair back into
		// its recordingCommand object.
		AppUtils.setDefaultPreference("recordingCommandStart", prefs, Long.valueOf(0));
		AppUtils.setDefaultPreference("recordingCommandEnd", prefs, Long.valueOf(1));
		AppUtils.setDefaultPreference("liveCommandStart", prefs, Long.valueOf(0));
		AppUtils.setDefaultPreference("liveCommandEnd", prefs, Long.valueOf(1));
		// Commits whatever is staged on the shared editor.
		editor.commit();
	}
}
