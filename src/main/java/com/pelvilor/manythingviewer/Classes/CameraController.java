package com.pelvilor.manythingviewer.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.PreferenceKeys;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one camera's settings in its own preference store ("<deviceId>-Settings") and moves them
 * between this phone and the camera's logger server. Subclasses say how a settings reply is
 * stored, how the settings JSON is built and which defaults apply. Reads and writes of the store
 * are guarded by lock.
 */
public abstract class CameraController {

	/**
	 * Both callbacks may arrive on a worker thread. onModeChanged ends every requestSettings call:
	 * limitReached is true when the account's camera limit kept the settings from loading (the
	 * camera limit dialog shows instead). onSettingsChanged follows every stored settings reply.
	 */
	public interface CameraStatusListener {
		default void onModeChanged(boolean limitReached) {
		}

		default void onSettingsChanged() {
		}
	}

	/**
	 * Shows the camera limit dialog on the UI thread. Button 0 opens the upgrade screen, see
	 * CameraLimitDismissCallback. Nothing shows without a BaseActivity.
	 */
	public static final class CameraLimitHandler implements Runnable {
		public final CameraController controller;

		CameraLimitHandler(CameraController controller) {
			this.controller = controller;
		}

		@Override
		public final void run() {
			if (controller.context instanceof BaseActivity) {
				BaseActivity activity = (BaseActivity) controller.context;
				activity.showDialogWithListener(AppUtils.getStringOrEmpty(activity, R.string.camera_limit_reached),
						AppUtils.getStringOrEmpty(activity, R.string.for_more_upgrade_subscription), 1, new CameraLimitDismissCallback(this));
			}
		}
	}

	/**
	 * The app's own settings store, kept apart from every camera's store.
	 */
	private static final String settingsStoreName = "pelvilor_settings";
	private static final String keySuffix = "-Settings";

	protected final Object lock = new Object();
	public final Device device;
	final Activity context;
	public CameraStatusListener listener;
	/**
	 * Set for a camera shared without the right to change it (its "r" permission flag).
	 */
	public boolean readOnly;
	protected final SharedPreferences prefs;
	protected final SharedPreferences.Editor editor;
	protected Map<String, ?> settingsMap;

	private Thread requestThread;
	private volatile boolean stopped;

	/**
	 * activity may be null; it is only needed to show the camera limit dialog. The store of this
	 * phone's own camera gets its defaults at once.
	 */
	public CameraController(Device device, Activity activity) {
		this.device = device;
		this.context = activity;
		readOnly = !device.canRecord;
		prefs = getPreferences(getKey());
		editor = prefs.edit();
		settingsMap = prefs.getAll();
		if (isLocalDevice()) {
			writeDefaults();
		}
	}

	/**
	 * Stores a settings reply from the camera and tells the listener.
	 */
	public abstract void applyRemoteSettings(JSONObject settings);

	public abstract JSONObject buildSettings(boolean updateTimestamp);

	public abstract void writeDefaults();

	public static SharedPreferences getPreferences(String name) {
		return PelvilorApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferences() {
		return getPreferences(settingsStoreName);
	}

	public final SharedPreferences getPreferences() {
		return prefs;
	}

	public final SharedPreferences.Editor getEditor() {
		return editor;
	}

	/**
	 * Names this camera's store; two controllers with the same key serve the same camera.
	 */
	public final String getKey() {
		return device.deviceId + keySuffix;
	}

	public final String getDeviceUid() {
		return device.deviceId;
	}

	/**
	 * The camera's name: the stored DeviceName, else the name the account lists, else this
	 * phone's model.
	 */
	public final String getDeviceName() {
		String name = device.sortKey != null ? device.sortKey : AppUtils.getDeviceModelName();
		return prefs.getString("DeviceName", name);
	}

	/**
	 * Who changes the settings from here, stored as LastSetBy: this phone's uid.
	 */
	public final String getCurrentUser() {
		return AppUtils.getPhoneUid();
	}

	/**
	 * The "timestamp" setting in seconds, stored as a String; 2 when missing.
	 */
	public final double getTimestamp() {
		synchronized (lock) {
			try {
				return Double.parseDouble(String.valueOf(prefs.getAll().get("timestamp")));
			} catch (NumberFormatException e) {
				return Double.parseDouble(PreferenceKeys.DEFAULT_TIMESTAMP);
			}
		}
	}

	public final void setTimestamp(double timestamp) {
		synchronized (lock) {
			editor.putString("timestamp", Double.toString(timestamp)).commit();
		}
	}

	public final boolean hasFrontCamera() {
		return PelvilorApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * True for this phone's own camera.
	 */
	public final boolean isLocalDevice() {
		return device.connected || (device.deviceId != null && device.deviceId.equals(AppUtils.getPhoneUid()));
	}

	/**
	 * The body posted to the logger's /add: the camera's uid, the token and an empty "metadata"
	 * array for the entries to send.
	 */
	public final JSONObject getSettingsJson() {
		JSONObject request = new JSONObject();
		try {
			request.put("uid", getDeviceUid());
			request.put("token", AccountManager.instance.authToken);
			request.put("metadata", new JSONArray());
		} catch (JSONException e) {
		}
		return request;
	}

	/**
	 * Fetches the camera's settings from its logger and stores them when they carry no timestamp
	 * or a newer one than the stored settings. Runs on the calling thread.
	 */
	public final void refresh() {
		JSONObject settings = AccountManager.instance.getSettings(device);
		if (settings != null && (!settings.has("timestamp") || settings.optDouble("timestamp", 0) > getTimestamp())) {
			applyRemoteSettings(settings);
		}
	}

	/**
	 * Fetches the settings on a worker thread, then calls onModeChanged. With checkLimit, a
	 * camera that the account's plan no longer covers is not fetched: the camera limit dialog
	 * shows instead and the listener hears limitReached true.
	 */
	public final void requestSettings(final boolean checkLimit) {
		stopped = false;
		requestThread = new Thread() {
			@Override
			public void run() {
				boolean limitReached = checkLimit && !isLocalDevice() && AccountManager.instance.canAddCamera(getDeviceUid());
				if (limitReached) {
					if (context != null) {
						context.runOnUiThread(new CameraLimitHandler(CameraController.this));
					}
				} else {
					refresh();
				}
				if (!stopped && listener != null) {
					listener.onModeChanged(limitReached);
				}
			}
		};
		requestThread.start();
	}

	/**
	 * Drops the result of a running request, so a paused screen is not called back.
	 */
	public final void stop() {
		stopped = true;
		if (requestThread != null) {
			requestThread.interrupt();
		}
	}

	/**
	 * Sends the settings on a worker thread; keys names the ones changed.
	 */
	public final void sendSettings(final String[] keys) {
		new Thread() {
			@Override
			public void run() {
				uploadSettings(keys);
			}
		}.start();
	}

	/**
	 * Stores one value and sends the settings, on the calling thread.
	 */
	public final void sendSetting(String key, String value) {
		synchronized (lock) {
			editor.putString(key, value).commit();
		}
		uploadSettings(new String[] {key});
	}

	/**
	 * Posts all settings with a new timestamp as one settings_data entry to the camera's logger,
	 * so the camera takes every key at once; the camera puts back its own Version, DeviceDetails
	 * and DeviceNumber (applyRemoteSettings). Runs on the calling thread.
	 */
	public void uploadSettings(String[] keys) {
		try {
			JSONObject request = getSettingsJson();
			request.getJSONArray("metadata").put(new JSONObject().put("settings_data", buildSettings(true)));
			AccountManager.instance.addCamera(device, new JSONObject().put("data", request));
		} catch (JSONException e) {
			new StringBuilder("Failed to send settings: ").append(e);
		}
	}
}
