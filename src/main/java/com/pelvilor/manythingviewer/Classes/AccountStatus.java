/*
 * Holds an account's plan and boost limits and combines them into the effective device and age
 * limits. parseAccountData reads a JSON account record. It stores the boost fields, or resets them
 * when the boost is absent or JSON null, and then merges plan and boost values into maxDevices and
 * maxAge. FetchAccountLevelsTask runs on a background thread and posts the uid and auth token from
 * AccountManager.instance to the payment server. It fills accountLevel, nextAccountLevel,
 * accountChangeDate and the plans and boosts maps, then hands its boolean to the ResultCallback on
 * the UI thread. getMaxBoostLevel only sees boost levels that the task has already loaded.
 */
package com.pelvilor.manythingviewer.Classes;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatus
{
  private static final String TAG = AccountStatus.class.getSimpleName ();

  public String type;
  public String plan;
  public String boostType;
  public int accountLevel;
  public long maxAge = 0L;
  public long planMaxAge = 0L;
  private long lastUpdated;
  public int maxDevices = 0;
  public long boostExpires = 0L;
  public String accountChangeDate;
  public int nextAccountLevel;

  private int boostMaxDevices = -1;
  private long boostMaxAge = 0L;

  public String provider;

  /**
   * Keyed by each entry's account_level, so a later entry with the same level replaces an earlier
   * one; entries are only ever added, so repeated fetches merge into the maps.
   */
  public final HashMap<Integer, JSONObject> plans = new HashMap<Integer, JSONObject> ();
  private final HashMap<Integer, JSONObject> boosts = new HashMap<Integer, JSONObject> ();

  public interface ResultCallback
  {
    void onResult (boolean result);
  }

  public final class FetchAccountLevelsTask extends AsyncTask {
    private final ResultCallback callback;
    private final JsonRequests apiClient;
    private JSONObject response;

    @Override
    protected Object doInBackground (Object[] params) {
      return fetchAccountLevels ();
    }

    @Override
    protected void onPostExecute (Object result) {
      callback.onResult ((Boolean) result);
    }

    public FetchAccountLevelsTask (ResultCallback callback)
    {
      this.callback = callback;
      this.apiClient = new JsonRequests ();
    }

    private Boolean fetchAccountLevels ()
    {
      List<NameValuePair> postData = new ArrayList<NameValuePair> ();
      Boolean success = true;

      // Without an auth token the task reports false and makes no request.
      if (AccountManager.instance.authToken == null)
      {
        success = false;
      }
      else
      {
        try
        {
          // The uid is the part of the first camera's deviceId before its first dot, e.g. "abc.7"
          // gives "abc"; an empty camera list throws IndexOutOfBoundsException, which is caught
          // below and yields false.
          String uid = AccountManager.instance.cameras.get(0).deviceId.split("\\.")[0];
          postData.add (new BasicNameValuePair ("uid", uid));
          postData.add (new BasicNameValuePair ("token", AccountManager.instance.authToken));

          response = JsonRequests.getJson (AccountManager.instance.paymentServer + "/account-levels", postData);
          new StringBuilder ("Request: ").append (AccountManager.instance.paymentServer).append ("/account-levels").append (postData);

          // A missing key throws JSONException and yields false, but fields and map entries
          // assigned before that point keep their new values.
          accountLevel = response.getInt ("accountlevel");
          nextAccountLevel = response.getInt ("nextAccountLevel");
          accountChangeDate = response.getString ("accountChangeDate");
          JSONArray planArray = response.getJSONArray ("plans");
          JSONArray boostArray = response.getJSONArray ("boosts");

          for (int i = 0; i < planArray.length (); i++)
          {
            JSONObject p = planArray.getJSONObject (i);
            plans.put (p.getInt ("account_level"), planArray.getJSONObject (i));
          }

          for (int i = 0; i < boostArray.length (); i++)
          {
            JSONObject b = boostArray.getJSONObject(i);
            boosts.put(b.getInt("account_level"), boostArray.getJSONObject(i));
          }

        } catch (IndexOutOfBoundsException e)
        {
          e.getMessage ();
          success = false;
        } catch (JSONException e)
        {
          e.getMessage ();
          success = false;
        }
      }

      return success;
    }
  }

  public final void parseAccountData(JSONObject response, long lastUpdateTime) throws JSONException
  {
    // Starts at -1 so that, when the plan gives no limit, Math.max below lets any boost value win.
    int resultInt = -1;
    lastUpdated = lastUpdateTime;

    new StringBuilder("Data Object: ").append(response.toString(2));
    //Check for boost
    if (response.has("boost") && !response.isNull("boost"))
    {
      new StringBuilder("Boost Object: ").append(response.getJSONObject("boost").toString(2));
      boostType = response.getJSONObject("boost").getString("type");
      // A missing or non-numeric expires is swallowed here, leaving boostExpires at its previous
      // value, while a missing boost maxDevices or maxAge below still throws to the caller.
      try
      {
        if (Long.valueOf(response.getJSONObject("boost").getLong("expires")) != null)
        {
          boostExpires = response.getJSONObject("boost").getLong("expires");
        }
      } catch (JSONException e)
      {
      }
      boostMaxDevices = response.getJSONObject("boost").getInt("maxDevices");
      boostMaxAge = response.getJSONObject("boost").getLong("maxAge");
    }
    else
    {
      // The literal string "null", not a Java null, marks "no boost".
      boostType = "null";
      boostMaxDevices = -1;
      boostMaxAge = 0L;
      boostExpires = 0L;
    }

    //If the response contains maxDevices and maxAge
    if (response.has("maxDevices") && response.has("maxAge"))
    {
      resultInt = response.getInt("maxDevices");
      long maxAgeLong = response.getLong("maxAge");
      planMaxAge = maxAgeLong;
    }
    else
    {
      planMaxAge = 0L;
    }

    // A zero from either source forces 0; otherwise the larger wins, e.g. boost -1 (none) and plan
    // 3 give 3, boost 10 and plan 3 give 10, and both missing give -1.
    if (boostMaxDevices == 0 || resultInt == 0)
    {
      maxDevices = 0;
    }
    else
    {
      maxDevices = Math.max(boostMaxDevices, resultInt);
    }

    // Both sides default to 0, so with neither plan nor boost limits maxAge is 0.
    maxAge = Math.max(planMaxAge, boostMaxAge);

    if (response.has("type"))
    {
      type = response.getString("type");
    }
    else
    {
      type = "null";
    }

    // When absent, provider keeps the value from the previous parse.
    if (response.has("provider"))
    {
      provider = response.getString("provider");
    }
  }

  /**
   * Returns 0 when no boosts have been loaded.
   */
  public int getMaxBoostLevel ()
  {
    int max = 0;
    for (Integer level : this.boosts.keySet ())
    {
      max = Math.max (level, max);
    }
    return max;
  }
}
