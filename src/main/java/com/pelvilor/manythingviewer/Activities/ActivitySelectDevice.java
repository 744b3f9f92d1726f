/*
 * Lists the account's devices by their sortKey in a RecyclerView. When a row is tapped, the entry
 * at that position in getGroups() becomes the current group and ActivityCoverFlowStream opens. The
 * rows follow the order of AccountManager.instance.devices, while the tap indexes getGroups()
 * directly, so that list must be in the same order for the tapped row to be the one opened.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.SubscriberListAdapter;

public class ActivitySelectDevice extends ActivityPelvilorActivity {
    private static final String logTag = AccountManager.class.getSimpleName();

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public String[] deviceNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_subscriber);

        HeaderBar myHeaderBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        myHeaderBar.setCenterTextVisibility(View.VISIBLE);
        myHeaderBar.centerText.setText(getString(R.string.select_device));

        recyclerView = (RecyclerView) findViewById(R.id.subscribersRecyclerView);
        // The row layout does not change with content, so the RecyclerView can skip re-measuring
        // itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // The array has one entry per device, in list order; an empty device list gives an empty
        // screen with nothing to tap.
        deviceNames = new String[AccountManager.instance.devices.size()];
        for (int i = 0; i < AccountManager.instance.devices.size(); i++) {
            deviceNames[i] = AccountManager.instance.devices.get(i).sortKey;
        }

        adapter = new SubscriberListAdapter(deviceNames);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new com.pelvilor.manythingviewer.Activities.InstallerManager.RecyclerItemClickListener(getBaseContext(), recyclerView, new com.pelvilor.manythingviewer.Activities.InstallerManager.RecyclerItemClickListener.OnItemClickCallback() {
            @Override
            public void onItemClick(int position) {

                // The entry is cast to Device, so getGroups() must hold Device objects at every
                // listed position.
                ActivitySelectDevice.setCurrentGroup((Device) ActivitySelectDevice.getGroups().get(position));
                Intent intent = new Intent(ActivitySelectDevice.this, ActivityCoverFlowStream.class);
                startActivity(intent);

            }
        }));

    }
}
