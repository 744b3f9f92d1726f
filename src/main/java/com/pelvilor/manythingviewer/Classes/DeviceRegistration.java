/*
 * Registers the device's push-messaging id with the server and caches the last id the server
 * accepted. RegisterTask prefers Amazon Device Messaging when AppUtils reports it, and otherwise
 * uses Firebase when the Play services check passes. With ADM it either starts registration, whose
 * result arrives through onRegistered2, or resends a current id that differs from the stored one.
 * With Firebase it fetches the instance id asynchronously into GoogleRegistrationListener. Each
 * path ends in sendRegistration, which posts on a new thread and stores the id in shared
 * preferences only when AppUtils.toBoolean accepts the response code.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvilor.utils.AppUtils;

import java.util.HashMap;

public class DeviceRegistration implements PelvilorADMMessageHandler.RegistrationListener
{
  final static String TAG = DeviceRegistration.class.getSimpleName ();

  public final Context context;

  private String userId;
  private String serverUrl;

  final class RegisterTask extends AsyncTask {

    @Override
    protected Object doInBackground (Object[] params)
    {
      if (AppUtils.isAmazonMessagingAvailable())
      {
        ADM adm = new ADM (context);
        // The listener is set before startRegister so that the asynchronous registration result is
        // delivered back to this instance.
        PelvilorADMMessageHandler.setRegistrationListener(DeviceRegistration.this);
        if (adm.getRegistrationId() == null)
        {
          adm.startRegister();
        }
        else if (!getStoredRegistrationId(context).equals(adm.getRegistrationId()))
        {
          sendRegistration("amazon", adm.getRegistrationId());
        }
      }
      else if (isPlayServicesAvailable())
      {
        if (isGoogleTokenChanged())
        {
          FirebaseInstanceId.getInstance ().getInstanceId ().addOnCompleteListener (new GoogleRegistrationListener ());
        }
      }
      return null;
    }
  }

  public DeviceRegistration (Context context, String userId, String serverUrl)
  {
    this.context = context;
    this.userId = userId;
    this.serverUrl = serverUrl;
  }

  // Accepts result codes 0 (success), 2 (update required) and 18 (updating) from the Play services check
  private boolean isPlayServicesAvailable ()
  {
    boolean available;
    switch (com.google.android.gms.common.GoogleApiAvailability.getInstance ().isGooglePlayServicesAvailable (context))
    {
      case 0:
      case 2:
      case 18:
        available = true;
        break;
      default:
        available = false;
        break;
    }
    return available;
  }

  // Compares the stored registration id with the current Firebase token, starting a token sync when it is missing or stale
  private boolean isGoogleTokenChanged ()
  {
    String storedId = getStoredRegistrationId (context);
    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance ();
    String token = instanceId.getToken ();
    // storedId is never null; a null token compares unequal and so reports a change.
    return !storedId.equals (token);
  }

  public final void sendRegistration (final String type, final String deviceRegistrationID)
  {
    new Thread ()
    {
      @Override
      public void run ()
      {
        // With no user id or server URL nothing is sent or stored, so the next RegisterTask run
        // tries again.
        if (userId != null && !userId.isEmpty() && serverUrl != null && !serverUrl.isEmpty()) {
          // The uid travels in the query string, while the token, id and push type go in the
          // parameter map handed to PelvilorHttpClient.
          String completeUrl = serverUrl + "/createandroid" + "?uid=" + userId;
          HashMap<String, String> parameters = new HashMap<String, String>();
          parameters.put("x-token", AccountManager.instance.authToken);
          parameters.put("regid", deviceRegistrationID);
          parameters.put("type", type);
          int responseCode = PelvilorHttpClient.getStatusCode(completeUrl, "POST", parameters);

          // Only an accepted response stores the id; after a failure the stored id stays stale and
          // the next run resends.
          if (AppUtils.toBoolean(responseCode))
          {
            storeRegistrationId(context, deviceRegistrationID);
          }
        }
      }
    }.start();
  }

  private static String getStoredRegistrationId(Context context)
  {
    final SharedPreferences prefs = getPreferences(context);
    // An empty default lets the caller treat "never stored" like "stale".
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      return "";
    }
    // The app version code is saved under the key "1.0"; an id stored by a different version, e.g.
    // stored 12 and current 13, reads as "" so the device registers again after an update.
    int registeredVersion = prefs.getInt("1.0", Integer.MIN_VALUE);
    int currentVersion = getAppVersionCode(context);
    if (registeredVersion != currentVersion) {
      return "";
    }
    return registrationId;
  }

  static private int getAppVersionCode (Context context)
  {
    try
    {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Turns the checked lookup failure into an unchecked exception for callers.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  static private SharedPreferences getPreferences (Context context)
  {
    // Uses a private preferences file named after the package.
    return context.getSharedPreferences
      (context.getPackageName(), Context.MODE_PRIVATE);
  }

  static public void storeRegistrationId(Context context, String regId)
  {
    final SharedPreferences prefs = getPreferences(context);
    int appVersion = getAppVersionCode(context);

    SharedPreferences.Editor editor = prefs.edit ();
    editor.putString ("registration_id", regId);
    editor.putInt ("1.0", appVersion);
    // commit writes synchronously; when called from sendRegistration it runs on that background
    // thread.
    editor.commit ();
  }

  //Amazon Listeners
  @Override
  public void onRegistered2(String deviceRegistrationID)
  {
    // ADM callback after startRegister; the new id is sent without comparing it to the stored one.
    sendRegistration("amazon", deviceRegistrationID);
  }


  //Google Listeners
  final class GoogleRegistrationListener implements com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult> {

    @Override
    public final void onComplete (com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
      // A failed token fetch is only logged; nothing here retries it.
      if (!task.isSuccessful()) {
        Log.w(TAG, "Could not get the Firebase instance id", task.getException());
      }
      else
      {
        // The fresh token is sent even if it matches what is stored, because the task already
        // checked for a change.
        String registrationToken = task.getResult ().getToken ();
        sendRegistration("google", registrationToken);
      }
    }
  }
}
