/*
 * Keeps one device's schedules for one category in memory, grouped by day, and caches them in a
 * preference file named after that device and category. refresh reads the cached JSON, keeps only
 * entries whose category matches the filter, groups them into days 0 to 6 and hands the map to the
 * view. onDataChanged writes the matching entries back under a "result" key. applyToAll sends the
 * current entries to every IP camera on the account through AsyncScheduleClient, and setDevice
 * asks a camera for its config on a new thread. Subclasses share the schedules map and the view.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvilor.manythingviewer.Activities.Scheduling.api.AsyncScheduleClient;
import com.pelvilor.manythingviewer.Activities.Scheduling.api.ScheduleActions;
import com.pelvilor.manythingviewer.Activities.Scheduling.api.ScheduleCallback;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.ScheduleJson;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.ScheduleResponse;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSchedulePresenter implements SchedulePresenter {

    protected final String tag = BaseSchedulePresenter.class.getSimpleName();

    protected final ScheduleView view;
    protected final Device device;
    /**
     * Day index to that day's entries. After refresh it holds keys 0 to 6; subclasses add, remove
     * and replace lists in place.
     */
    protected final Map<Integer, List<Schedule>> schedules;
    protected final CategoryFilter categoryFilter;

    protected final SharedPreferences prefs;

    /**
     * Key of the cached JSON inside the per-device, per-category preference file.
     */
    private final String prefKey = "scheduling_pref_key";
    private final String tempPrefsName = "scheduling_temp_prefs";

    public BaseSchedulePresenter(ScheduleView view, Device device, CategoryFilter categoryFilter){
        this.view = view;
        this.device = device;
        this.categoryFilter = categoryFilter;
        // The preference file name includes the device id and the category, so each device keeps
        // its own cached schedules and saving one category leaves the other's cache alone.
        this.prefs = CameraController.getPreferences(tempPrefsName + this.device.deviceId + this.categoryFilter);
        this.schedules = new HashMap<>();
    }

    /**
     * First makes sure days 0 to 6 each have a list, then appends each entry whose category string
     * equals the filter's to the list for its dayOfWeek. Entries of other categories are dropped.
     * Matching entries need a dayOfWeek of 0 to 6, since only those lists are created here.
     */
    private void groupByDay(List<Schedule> schedules) {
        for(int i = 0; i < 7; i++){
            if(!this.schedules.containsKey(i)) this.schedules.put(i, new ArrayList<Schedule>());
        }
        for(Schedule s : schedules) {
            if(s.category.equals(categoryFilter.toString())){
                this.schedules.get(s.dayOfWeek).add(s);
            }
        }
    }

    /**
     * Collects the matching entries of every day list into one list, in the map's key order. The
     * category is checked again, so an entry of another category placed in a list is left out.
     */
    private List<Schedule> flatten() {
        List<Schedule> list = new ArrayList<>();
        for(Integer day : schedules.keySet()) {
            for(Schedule s : schedules.get(day)) {
                if(s.category.equals(categoryFilter.toString())) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    @Override
    public final void refresh(){
        // Nothing cached yet reads as an empty schedule, so the seven days still show
        String json = prefs.getString(prefKey, "{\"result\":[]}");
        if(json != null) {
            Type type = new TypeToken<ScheduleResponse>() {}.getType();
            ScheduleResponse response = new Gson().fromJson(json, type);
            // an empty preference parses to no response
            List<Schedule> schedules = response != null ? response.results : null;
            if(schedules != null) {
                // Clearing first means a reload replaces the day lists rather than appending to
                // them. It also restores days that a subclass removed from the map.
                this.schedules.clear();
                groupByDay(response.results);
                view.onSchedulesLoaded(this.schedules);
            }
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public final void onDataChanged(){
        // Serializes the flattened entries with ScheduleJson and wraps that array as {"result":
        // [...]}. commit writes synchronously, so a refresh right after sees the new data.
        String json = ScheduleJson.toJson(flatten());
        if(json != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The text from ScheduleJson must be a JSON array; anything else throws
                // JSONException and nothing is stored.
                JSONArray array = new JSONArray(json);
                jsonObject.put("result", array);
                String resultString = jsonObject.toString();
                prefs.edit().putString(prefKey, resultString).commit();
            } catch (JSONException e) {
                e.toString();
            }
        }
    }

    @Override
    public final void setDevice(final Device device){
        new Thread(){
            @Override
            public void run() {
                AppUtils.sendCameraTask(device.motionThumbsKey, device.deviceId, "getconfig");
            }
        }.start();
    }

    @Override
    public final void applyToAll(){
        // Sends the entries of the current category from every day, not only one day's entries.
        List<Schedule> schedules = flatten();
        final CategoryFilter category = this.categoryFilter;
        ScheduleActions actions = AsyncScheduleClient.create(AccountManager.instance.authenticatorUrl,
                device.deviceId, AccountManager.instance.authToken, new ScheduleCallback() {
                    @Override
                    public void onResult(Object json) {
                        ((JSONObject) json).toString();
                        // On success the screen is ended through onCancel; on error a localized
                        // message goes to the view instead.
                        view.onCancel();
                    }

                    @Override
                    public void onError(String message) {
                        view.onError(AppUtils.getStringOrEmpty(
                                PelvilorApplication.getAppContext(), R.string.unable_to_apply_all));
                    }
                });

        String sourceDeviceId = device.deviceId;
        List<String> devices = new ArrayList<>();
        // Only IP cameras among the account's devices become targets, and the source device is
        // itself among them when it is one.
        for (Device d : AccountManager.instance.devices) {
            if (d.isIpCam()) {
                devices.add(d.deviceId);
            }
        }

        // Hands the entries, the source id, the target ids and the category to the client; the
        // callback above reports the outcome.
        actions.setSchedule(schedules, sourceDeviceId, devices, category);
    }

}
