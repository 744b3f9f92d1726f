/*
 * Edits the entries of the selected day. select keeps the chosen entry as original and puts
 * changes from setLocalTime and setAction on a copy. save then either updates the original on the
 * server or adds the copy as a new entry. save and copyToDays change the in-memory lists only in
 * their success callbacks, while remove drops the entry before its request. copyToDays first
 * deletes the category's entries on the target days, then adds copies of the selected day's
 * entries. Most methods read schedules.get(selectedDay), so the selected day must be a key in the
 * map.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import com.pelvilor.manythingviewer.Activities.Scheduling.api.AsyncScheduleClient;
import com.pelvilor.manythingviewer.Activities.Scheduling.api.ScheduleActions;
import com.pelvilor.manythingviewer.Activities.Scheduling.api.ScheduleCallback;
import com.pelvilor.manythingviewer.Activities.Scheduling.model.Schedule;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class EditSchedulePresenter extends BaseSchedulePresenter implements EditScheduleContract {

    /**
     * The entry as it sits in the day's list, or a new entry not yet in it. getSelected returns
     * this one, not the edited copy.
     */
    private Schedule original;
    /**
     * The copy that the setters change. After a successful update its values are written back into
     * original.
     */
    private Schedule edited;
    /**
     * Key into schedules used by nearly every method here.
     */
    int selectedDay;

    public EditSchedulePresenter(ScheduleScreen screen, Device device, CategoryFilter categoryFilter) {
        super(screen, device, categoryFilter);
    }

    /**
     * True when the selected day already has an entry at the same short local time, whatever its
     * action.
     */
    private boolean isDuplicate(Schedule s) {
        for(Schedule s2 : schedules.get(selectedDay)) {
            if(s2.getShortLocalTime().equals(s.getShortLocalTime())) return true;
        }
        return false;
    }

    @Override
    public void setSelectedDay(int day){
        this.selectedDay = day;
    }

    @Override
    public void select(Schedule s){
        // edits go to a copy of the selected schedule
        this.original = s;
        this.edited = s.copy();
    }

    @Override
    public void selectOrAdd(Schedule s){
        if(s == null) return;

        for(Schedule schedule : schedules.get(selectedDay)) {
            if(s.getShortLocalTime().equals(schedule.getShortLocalTime())) {
                select(schedule);
                return;
            }
        }

        select(s);
    }

    @Override
    public void setLocalTime(String localTime){
        // Needs an earlier select, since edited stays null until then.
        this.edited.localTime = localTime;
    }

    @Override
    public void setAction(int action){
        this.edited.setAction(action);
    }

    @Override
    public void reset() {
        for(Integer day : schedules.keySet()){
            Collections.sort(schedules.get(day), new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Schedule s1 = (Schedule) o1;
                    Schedule s2 = (Schedule) o2;
                    int t1 = Integer.parseInt(s1.getShortLocalTime().replaceAll(":", ""));
                    int t2 = Integer.parseInt(s2.getShortLocalTime().replaceAll(":", ""));
                    // For HH:mm times both numbers stay under 2400, so the subtraction cannot
                    // overflow.
                    return t1 - t2;
                }
            });
        }
    }

    @Override
    public void save(){

        // contains uses equals, so an original taken from this day's list goes the update path and
        // any other entry goes the add path.
        if(schedules.get(selectedDay).contains(original)) {
            final Schedule a = original, b = edited;
            ScheduleActions actions = AsyncScheduleClient.create(AccountManager.instance.authenticatorUrl,
                    device.deviceId, AccountManager.instance.authToken, new ScheduleCallback() {
                        @Override
                        public void onResult(Object json) {
                            ((JSONObject) json).toString();
                            // The listed entry only takes the edited day, time, category and
                            // action once the server accepts them; on error it keeps its old
                            // values.
                            if(a != null && b != null) {
                                a.dayOfWeek = b.dayOfWeek;
                                a.localTime = b.getShortLocalTime();
                                a.category = b.category;
                                a.setAction(b.action);
                            }
                            AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.event_has_been_saved);
                            view.onCancel();
                        }

                        @Override
                        public void onError(String message) {
                            view.onError(message);
                        }
                    });

            String secondParam = "";

            // The request carries localtimeToReplace with the old time when either the action or
            // the time changed. For example, moving an 08:00 entry to 09:00 sends the 09:00 entry
            // with "localtimeToReplace=08:00". With neither changed, the extra parameter is empty.
            if(a.action != b.action) {
                secondParam = "localtimeToReplace=" + a.getShortLocalTime();
            } else {
                if(!a.getShortLocalTime().equals(b.getShortLocalTime())) {
                    secondParam = "localtimeToReplace=" + a.getShortLocalTime();
                }
            }

            actions.addActionWithBody(b, secondParam);
        } else {
            // A new entry is refused with a localized error when the day already has one at the
            // same time.
            if(!isDuplicate(edited)) {
                // The copy is sent and later listed, so changes made to edited after this call
                // don't alter it.
                final Schedule s = edited.copy();
                AsyncScheduleClient.create(AccountManager.instance.authenticatorUrl,
                        device.deviceId, AccountManager.instance.authToken, new ScheduleCallback() {
                            @Override
                            public void onResult(Object json) {
                                ((JSONObject) json).toString();
                                schedules.get(selectedDay).add(s);
                                AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.event_has_been_saved);
                                view.onCancel();
                            }

                            @Override
                            public void onError(String message) {
                                view.onError(message);
                            }
                        }).addAction(s);
            } else {
                view.onError(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.event_already_exists));
            }
        }
    }

    @Override
    public void remove(final Schedule s){
        // The entry leaves the local list before the request. If the request fails the view gets
        // the message, but the entry is not put back.
        schedules.get(selectedDay).remove(s);
        AsyncScheduleClient.create(AccountManager.instance.authenticatorUrl,
                device.deviceId, AccountManager.instance.authToken, new ScheduleCallback() {
                    @Override
                    public void onResult(Object json) {
                        json.toString();
                    }

                    @Override
                    public void onError(String message) {
                        view.onError(message);
                    }
                }).removeAction(s);
    }

    @Override
    public void copyToDays(final Set<Integer> days) {
        // A snapshot, so copies are built from the list as it is now.
        List<Schedule> temp = new ArrayList<>(schedules.get(selectedDay));
        final List<Schedule> copies = new ArrayList<>();
        for(Integer day : schedules.keySet()) {
            if(days.contains(day)) {
                for(Schedule s : temp) {
                    Schedule ss = s.copy();
                    ss.dayOfWeek = day;
                    copies.add(ss);
                }
            }
        }
        final CategoryFilter category = this.categoryFilter;
        // Two requests are chained. The first deletes this category's entries on the chosen days,
        // and only after it succeeds does the second add the copies.
        AsyncScheduleClient.create(AccountManager.instance.authenticatorUrl,
                device.deviceId, AccountManager.instance.authToken, new ScheduleCallback() {
                    @Override
                    public void onResult(Object json) {
                        ((JSONObject) json).toString();
                        // Once the server deletes them, the chosen days also leave the map. If
                        // there are no copies those keys stay absent.
                        for(Iterator<Integer> iterator = schedules.keySet().iterator(); iterator.hasNext();) {
                            if(days.contains(iterator.next())) iterator.remove();
                        }
                        // No copies means the selected day was empty or no chosen day was a key,
                        // so the work ends after the delete.
                        if(copies.size() <= 0) {
                            AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.events_saved);
                            view.onCancel();
                            return;
                        }
                        AsyncScheduleClient.create(AccountManager.instance.authenticatorUrl,
                                device.deviceId, AccountManager.instance.authToken, new ScheduleCallback() {
                                    @Override
                                    public void onResult(Object json) {
                                        ((JSONObject) json).toString();

                                        // Records which days already got a fresh list, so the
                                        // first copy for a day puts a new list under its key and
                                        // later copies append to it.
                                        List<Integer> added = new ArrayList<>();
                                        for(int i = 0; i < copies.size(); i++) {
                                            Schedule s = copies.get(i);
                                            if(!added.contains(s.dayOfWeek)) {
                                                schedules.put(s.dayOfWeek, new ArrayList<Schedule>());
                                                added.add(s.dayOfWeek);
                                            }
                                            schedules.get(s.dayOfWeek).add(s);
                                        }
                                        AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.events_saved);
                                        view.onCancel();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        view.onError(message);
                                    }
                                }).addActions(copies);
                    }

                    @Override
                    public void onError(String message) {
                        view.onError(message);
                    }
                }).deleteActionsByCategory(category, days);
    }

    @Override
    public int getSelectedDay() {
        return this.selectedDay;
    }

    @Override
    public int getScheduleCount(){
        // Reads the list in the map itself; this throws if the selected day is not a key.
        return schedules.get(selectedDay).size();
    }

    @Override
    public Schedule getSelected(){
        // Returns the entry as selected, without unsaved edits.
        return this.original;
    }

    @Override
    public List<Schedule> getDaySchedules(){
        // The map's own list, not a copy, so callers see later changes and can make them.
        return schedules.get(selectedDay);
    }
}
