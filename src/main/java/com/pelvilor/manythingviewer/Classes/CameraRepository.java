/*
 * Holds the viewer's list of camera devices and their ids, the current selection, and a private
 * preferences file with one editor opened from it when the object is built.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.util.ArrayList;
import java.util.List;

public final class CameraRepository {
  public final BackoffState store = new BackoffState();

  public final List<Device> cameras = new ArrayList<>();

  public final List<String> cameraIds = new ArrayList<>();

  private final String idSuffix = "-ids";
  private final String prefsName = "pelvilor_user_preferences";
  public final SharedPreferences prefs =
      PelvilorApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  final SharedPreferences.Editor prefsEditor;

  public String selectedId;
  public String selectedName;

  public CameraRepository() {
    prefsEditor = prefs.edit();
  }

  /**
   * Linear scan that returns the first device whose deviceId equals cameraId, or null when none
   * does; a null cameraId throws NullPointerException because equals is called on it.
   */
  public final Device findCameraById(String cameraId) {
    for (Device device : cameras) {
      if (cameraId.equals(device.deviceId)) {
        return device;
      }
    }
    return null;
  }
}
