/*
 * Lets the user pick other weekdays to copy a day's schedules to. The intent may carry a nested
 * Bundle under the key bundle, holding a serializable schedule list under bundleList, and the
 * source day index under day. A missing piece falls back to an empty list or to day 0. Row taps
 * toggle selection through DaySelectorItemClickListener, and the apply button returns the chosen
 * indices through DaySelectorApplyListener.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DaySelectorActivity extends ActivityPelvilorActivity {
    /**
     * Package-private so both listener classes can reach the adapter through it.
     */
    ListView listView;
    private View.OnClickListener applyListener = new DaySelectorApplyListener(this);
    private AdapterView.OnItemClickListener itemListener = new DaySelectorItemClickListener(this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_day_selector);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.header);
        HeaderBar headerBar = new HeaderBar(relativeLayout, this);
        ((TextView) findViewById(R.id.apply)).setTypeface(AppUtils.getTypefaceForStyle(0));
        headerBar.centerText.setVisibility(View.VISIBLE);
        headerBar.centerText.setText(getString(R.string.apply_to_other_days));
        this.listView = (ListView) findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this.itemListener);
        // Each level is null-checked before the list is read; for example, an intent with a bundle
        // but no bundleList entry still opens, with no entries shown for the source day.
        this.listView.setAdapter(new DaySelectorAdapter(getIntent().getExtras() != null && getIntent().getExtras().getBundle("bundle") != null && getIntent().getExtras().getBundle("bundle").getSerializable("bundleList") != null ? (List) getIntent().getExtras().getBundle("bundle").getSerializable("bundleList") : new ArrayList<>(), getIntent().getIntExtra("day", 0)));
        findViewById(R.id.applyButton).setOnClickListener(this.applyListener);
        AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.applyButton));
    }
}
