package com.pelvilor.manythingviewer.Classes;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Wraps the {@link FirebaseAnalytics} instance to provide convenient logging methods.
 */
public final class Analytics {

  public static FirebaseAnalytics firebaseAnalytics;

  /**
   * Logs an event to Firebase if the analytics instance has been set. Otherwise does nothing.
   *
   * @param eventId   The ID of the event to log.
   * @param bundle    Any contextual information about the event.
   */
  public static void logEvent(String eventId, Bundle bundle) {
    if (firebaseAnalytics != null) {
      firebaseAnalytics.logEvent(eventId, bundle);
    }
  }

  public static void setAppProperty(String propertyId, String value) {
    if (firebaseAnalytics != null) {
      firebaseAnalytics.setUserProperty(propertyId, value);
    }
  }

  public static void logPageView(String name) {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "pageview");
    logEvent(name, bundle);
  }

  public static void logButtonClick(String buttonName) {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "button");
    logEvent(buttonName, bundle);
  }

  public static void logPopupView(String name) {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "popup");
    logEvent(name, bundle);
  }

  public static void logLiveView(String name) {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "live");
    bundle.putString("item_id", name);
    logEvent("view_live", bundle);
  }
}
