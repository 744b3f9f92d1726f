/*
 * Opens DaySelectorActivity for a result with request code 1. It passes the presenter's entries
 * for the selected day in a bundle and the selected day number as "day".
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

final class DaySelectorClickListener implements View.OnClickListener {

    private final TimeSchedulingActivity activity;

    @Override
    public void onClick(View view) {
        TimeSchedulingActivity activity = this.activity;
        Intent intent = new Intent(activity, DaySelectorActivity.class);
        Bundle bundle = new Bundle();
        // The cast throws ClassCastException unless the presenter's day list is Serializable, as
        // ArrayList is.
        bundle.putSerializable("bundleList", (Serializable) activity.presenter.getDaySchedules());
        intent.putExtra("bundle", bundle);
        intent.putExtra("day", activity.presenter.getSelectedDay());
        activity.startActivityForResult(intent, 1);
    }

    DaySelectorClickListener(TimeSchedulingActivity activity) {
        this.activity = activity;
    }
}
