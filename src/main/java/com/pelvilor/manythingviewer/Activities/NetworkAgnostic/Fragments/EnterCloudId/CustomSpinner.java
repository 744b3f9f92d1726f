/*
 * A spinner that also reports programmatic selections: every setSelection call first lets the base
 * spinner select, then hands the position to the stored listener, whether or not it differs from
 * the current one.
 */
package com.pelvilor.manythingviewer.Activities.NetworkAgnostic.Fragments.EnterCloudId;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {
    public AdapterView.OnItemSelectedListener listener;
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override public void setSelection(int position) {
        super.setSelection(position);

        // The listener gets null parent and view and an id of 0, so it must rely on position
        // alone.
        if (listener != null) listener.onItemSelected(null, null, position, 0);
    }
}
