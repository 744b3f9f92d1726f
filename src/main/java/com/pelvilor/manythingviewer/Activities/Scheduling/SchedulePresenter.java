/*
 * Contract for presenters that load and change schedules for a device. It also holds the category
 * filter enum, whose ordinals the activities pass in the categoryFilterKey intent extra.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import com.pelvilor.manythingviewer.Classes.Device;

public interface SchedulePresenter {
    void applyToAll();

    void onDataChanged();

    void refresh();

    void reset();

    void setDevice(Device device);

    /**
     * The activities rebuild values from ordinals, so CAMERA is 0 and ALERTS is 1; reordering the
     * constants would change what a passed ordinal means.
     */
    enum CategoryFilter {
        CATEGORY_FILTER_CAMERA {
            @Override
            public final String toString() {
                return "r";
            }
        },
        CATEGORY_FILTER_ALERTS {
            @Override
            public final String toString() {
                return "a";
            }
        }
    }
}
