/*
 * Holds a set of chosen day numbers and an enabled flag, starting as an empty set and false.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import java.util.HashSet;
import java.util.Set;

public final class DaySelection {

    public Set<Integer> days;
    public boolean enabled;

    public DaySelection(){
        days = new HashSet<>();
        enabled = false;
    }
}
