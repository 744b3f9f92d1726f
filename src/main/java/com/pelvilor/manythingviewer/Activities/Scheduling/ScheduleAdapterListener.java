/*
 * Callbacks for a tapped row or its delete icon, each given by list index.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.widget.BaseAdapter;

interface ScheduleAdapterListener {
    void onScheduleSelected(BaseAdapter adapter, int position);
    void onDeleteRequested(int position);
}
