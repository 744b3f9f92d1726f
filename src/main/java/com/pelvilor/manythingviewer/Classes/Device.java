/*
 * Holds one device's state, most of it public fields that other code reads and writes directly.
 * updateFromJson copies status, power, battery, still and live fields from a JSON object, with
 * each group in its own try block so that one bad value skips only that group. A list position for
 * each device is saved in SharedPreferences named deviceId + "-Device". compareDevices orders
 * devices by that stored position, or by list index when none is stored, but falls back to sortKey
 * when there is more than one account and more than 20 devices. setSpeed also writes the shared
 * AccountManager.instance.stationary flag.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Device implements Serializable
{
    private static final String TAG = Device.class.getSimpleName();

    public ArrayList<String> names;
    public String sortKey;
    public String lastThumb;
    public String lastStill;
    public String deviceId;
    public String serial;
    public String model;
    public ArrayList<Clip2> entries;
    public Status status;
    public boolean active;
    public String location;

    public String streamUrl;
    public String thumbUrl;
    public String motionThumbsKey;

    JSONObject json;
    boolean pending;

    public int battery;
    public int slot;
    public String info;
    public boolean connected;
    public boolean onMains;
    public boolean stalePower;
    public boolean live;
    public String stillMode;
    boolean hidden;
    public boolean selected;
    public boolean enabled;
    private boolean dirty;
    public boolean canRecord;
    public float speed;
    public boolean loaded;

    /**
     * Key used by both savePosition and loadPosition inside the per-device preferences file, so
     * the two must keep using the same key.
     */
    private final String positionKey = "DevicePosition";

    /**
     * Final list, so clearClips empties it in place and never replaces it.
     */
    public final List<Clip> clips;

    public Device()
    {
        // -1 stands for an unknown battery level, and updateFromJson writes -1 again when the
        // battery key is missing or null.
        battery = -1;
        slot = 0;
        info = "";
        connected = false;
        onMains = false;
        live = false;
        hidden = false;
        selected = false;
        enabled = false;
        dirty = false;
        active = false;
        canRecord = true;
        speed = 0;
        loaded = false;

        clips = new ArrayList<Clip>();
    }

    /**
     * Does nothing without a non-empty deviceId; commit() writes synchronously, so a following
     * loadPosition sees the new value.
     */
    public final void savePosition(int position)
    {
        if (deviceId != null && !deviceId.isEmpty())
        {
            Context context = PelvilorApplication.getAppContext();
            SharedPreferences preferences = context.getSharedPreferences(deviceId + "-" + Device.class.getSimpleName(), Context.MODE_PRIVATE);
            preferences.edit().putInt(this.positionKey, position).commit();
        }
    }

    // Marks the account as stationary when the speed is effectively zero
    public final void setSpeed(float speed)
    {
        this.speed = speed;
        // Example: 0.005 gives stationary true and 0.02 gives false; NaN fails both comparisons,
        // so it also counts as stationary.
        AccountManager.instance.stationary = !(speed > 0.01) && !(speed < -0.01);
    }

    /**
     * Returns -1 when there is no deviceId or nothing is stored, and compareDevices reads -1 as
     * "use the list index instead".
     */
    private int loadPosition()
    {
        int result = -1;
        if (deviceId != null && !deviceId.isEmpty())
        {
            Context context = PelvilorApplication.getAppContext();
            SharedPreferences preferences = context.getSharedPreferences(deviceId + "-" + Device.class.getSimpleName(), Context.MODE_PRIVATE);
            result = preferences.getInt(this.positionKey, -1);
        }

        return result;
    }

    /**
     * Inner class that sends the motion-thumbs camera command off the UI thread, using the
     * motionThumbsKey and deviceId of the device it is given; it returns null, so there is no
     * result to handle on completion.
     */
    public final class MotionThumbsTask extends AsyncTask<Object, Object, Object>
    {
        private Device device;
        public MotionThumbsTask(Device device)
        {
            this.device = device;
        }
        @Override
        protected final Object doInBackground(Object[] params)
        {
            AppUtils.sendCameraTask(this.device.motionThumbsKey, this.device.deviceId, "motionthumbscommand");
            return null;
        }
    }

    public final void clearClips()
    {
        this.clips.clear();
    }

    public final boolean isIpCam() { return model != null && (model.equals("ipcamv1") || model.equals("ipcam201701")); }

    /**
     * The checks are independent ifs, and at most one can match. Synonyms share states: "WAITING"
     * maps to LIVE, "VIEWER" to OFFLINE, and both "BACKLOG" and "NOSTREAM" to STREAMINGDISABLED.
     * Matching ignores case.
     */
    public final void setStatus(String status)
    {
        if (status != null)
        {
            if (status.equalsIgnoreCase("LIVE"))
            {
                this.status = Status.LIVE;
            }
            if (status.equalsIgnoreCase("STANDBY"))
            {
                this.status = Status.STANDBY;
            }
            if (status.equalsIgnoreCase("WAITING"))
            {
                this.status = Status.LIVE;
            }
            if (status.equalsIgnoreCase("OFFLINE"))
            {
                this.status = Status.OFFLINE;
            }
            if (status.equalsIgnoreCase("BACKLOG"))
            {
                this.status = Status.STREAMINGDISABLED;
            }
            if (status.equalsIgnoreCase("NORECORD"))
            {
                this.status = Status.RECORDINGDISABLED;
            }
            if (status.equalsIgnoreCase("NOSTREAM"))
            {
                this.status = Status.STREAMINGDISABLED;
            }
            if (status.equalsIgnoreCase("EXCEEDED"))
            {
                this.status = Status.USAGEEXCEEDED;
            }
            if (status.equalsIgnoreCase("FULL"))
            {
                this.status = Status.DISKFULL;
            }
            if (status.equalsIgnoreCase("VIEWER"))
            {
                this.status = Status.OFFLINE;
            }
            if (status.equalsIgnoreCase("LOADING"))
            {
                this.status = Status.LOADING;
            }
            if (status.equalsIgnoreCase("CELLULAROFF"))
            {
                this.status = Status.CELLULAROFF;
            }
            // Any non-null text except "NULL" returns here, so unrecognised text such as "foo"
            // leaves the previous status in place. Only a null argument or "NULL" falls through to
            // UNKNOWN.
            if (!status.equalsIgnoreCase("NULL"))
            {
                return;
            }
        }
        this.status = Device.Status.UNKNOWN;
    }

    /**
     * Only the flag "r" has an effect: it turns canRecord off. Nothing here turns it back on, and
     * flags must be non-null.
     */
    public final void applyFlags(JSONArray flags)
    {
        for (int i = 0; i < flags.length(); ++i)
        {
            final String flag = flags.optString(i);
            if (Objects.equals(flag, "r"))
            {
                this.canRecord = false;
                continue;
            }
        }
    }

    /**
     * Returns the part before the first dot, e.g. "cam.01.x" gives "cam"; an id with no dot is
     * returned whole, and a null id gives "".
     */
    public final String getIdPrefix()
    {
        String s = "";

        if (this.deviceId != null)
        {
            String[] parts = this.deviceId.split("\\.");
            s = parts[0];
        }

        return s;
    }

    public enum Status
    {
        UNKNOWN,
        OFFLINE,
        STANDBY,
        LIVE,
        RECORDINGDISABLED, // paused
        STREAMINGDISABLED, // backlog
        USAGEEXCEEDED,
        DISKFULL,
        LOADING,
        CELLULAROFF
    }

    /**
     * default falls through into UNKNOWN, and STREAMINGDISABLED shows the same text as LIVE. A
     * null status throws NullPointerException at the switch.
     */
    public static String statusText(Device.Status deviceStatus)
    {
        final Context context = PelvilorApplication.getAppContext();
        String result = context.getString(R.string.unknown);
        switch(deviceStatus)
        {
            default:
            case UNKNOWN:
                result = context.getString(R.string.unknown);
                break;
            case OFFLINE:
                result = context.getString(R.string.offline);
                break;
            case STANDBY:
                result = context.getString(R.string.standby);
                break;
            case DISKFULL:
                result = context.getString(R.string.disk_full);
                break;
            case USAGEEXCEEDED:
                result = context.getString(R.string.usage_exceeded);
                break;
            case RECORDINGDISABLED:
                result = context.getString(R.string.paused);
                break;
            case STREAMINGDISABLED:
                result = context.getString(R.string.live);
                break;
            case LIVE:
                result = context.getString(R.string.live);
                break;
            case LOADING:
                result = context.getString(R.string.loading___);
                break;
            case CELLULAROFF:
                result = context.getString(R.string.cellular_disabled);
                break;
        }
        return result;
    }

    /**
     * Missing keys behave differently by field. lastthumb, status, power and stalepower keep their
     * old values. battery resets to -1, stillmode and laststill become "", live becomes false and
     * facebookStreamId becomes null.
     */
    public static void updateFromJson(JSONObject j, Device device)
    {
        try
        {
            if (j.has("lastthumb"))
            {
                device.lastThumb = j.getString("lastthumb");
            }
        }
        catch (JSONException e)
        {
            String s = e.getMessage();
        }

        try
        {
            if (j.has("status"))
            {
                device.setStatus(j.getString("status"));
            }
        }
        catch (JSONException e)
        {
            String s = e.getMessage();
        }

        try
        {
            if (j.has("power"))
            {
                Object power = j.get("power");
                // Only the exact, case-sensitive string "mains" sets onMains; any other value,
                // including JSON null, clears it.
                if (Objects.equals("mains", power))
                {
                    device.onMains = true;
                }
                else
                {
                    device.onMains = false;
                }
            }
        }
        catch (JSONException e)
        {
            String s = e.getMessage();
        }

        try
        {
            if (j.has("battery"))
            {
                String batteryLevel = j.getString("battery");
                // The literal text "null" is treated like a missing level.
                if (batteryLevel != null && !batteryLevel.isEmpty() && !"null".equals(batteryLevel))
                {
                    // A value that is not an integer, such as "85.5", throws
                    // NumberFormatException, which is caught, so battery keeps its previous value
                    // instead of becoming -1.
                    device.battery = Integer.parseInt(batteryLevel);
                }
                else
                {
                    device.battery = -1;
                }
            }
            else
            {
                device.battery = -1;
            }
        }
        catch (JSONException | NumberFormatException e)
        {
            String s = e.getMessage();
        }

        try
        {
            if (j.has("stalepower"))
            {
                // Only 1 sets stalePower; any other integer clears it, and a value getInt cannot
                // read leaves it unchanged.
                if (j.getInt("stalepower") == 1)
                {
                    device.stalePower = true;
                }
                else
                {
                    device.stalePower = false;
                }
            }
        }
        catch (JSONException e)
        {
            String s = e.getMessage();
        }

        try
        {
            // These four share one try, so a failure on one, such as an unreadable "live", skips
            // every assignment after it.
            device.stillMode = j.has("stillmode") ? j.getString("stillmode") : "";
            device.lastStill = j.has("laststill") ? j.getString("laststill") : "";
            device.live = j.has("live") && j.getBoolean("live");
            device.facebookStreamId = j.has("facebookStreamId") ? j.getString("facebookStreamId") : null;
        }
        catch (JSONException e)
        {
            String s = e.getMessage();
        }
    }

    /**
     * Private and, in this class, written only by updateFromJson.
     */
    private String facebookStreamId;

    /**
     * Returns 0 when any argument is null. Example: lhs has stored position 2, and rhs has none
     * and sits at index 5, so the result is 2 - 5 = -3 and lhs sorts first. Stored positions and
     * list indexes are subtracted together, and each call reads preferences twice.
     */
    public static int compareDevices(ArrayList<Device> devices, Device lhs, Device rhs)
    {
        int result = 0;
        int left = -1;
        int right = -1;

        if (devices != null && lhs != null && rhs != null)
        {
            if (AccountManager.instance.accounts.size() > 1 && devices.size() > 20)
            {
                return lhs.sortKey.compareTo(rhs.sortKey);
            }
            else
            {
                // a stored position takes precedence over the list index
                left = lhs.loadPosition();
                right = rhs.loadPosition();

                if (left == -1)
                {
                    // indexOf returns -1 for a device not in the list, so such a device sorts like
                    // position -1.
                    left = devices.indexOf(lhs);
                }

                if (right == -1)
                {
                    right = devices.indexOf(rhs);
                }
            }

            result = left - right;
        }

        return result;
    }

    /**
     * A device that cannot record always gets an INVISIBLE button whatever value is passed; a null
     * device or button changes nothing.
     */
    public static void applyVisibility(Device device, View button, int value)
    {
        if (device != null && button != null)
        {
            if (device.canRecord == false)
            {
                button.setVisibility(View.INVISIBLE);
            }
            else
            {
                button.setVisibility(value);
            }
        }
    }
}
