/*
 * Lists the subscribers held in AccountManager.instance.installerUsers and, on a tap, records the
 * chosen one's name and email on that singleton before opening the password screen, which reads
 * them back. onCreate copies the JSON array into two parallel string arrays and hands them to
 * UserListAdapter. It then attaches RecyclerItemClickListener, so a tapped row's adapter position
 * indexes the same arrays.
 */
package com.pelvilor.manythingviewer.Activities.InstallerManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityPelvilorActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.UserListAdapter;
import com.pelvilor.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySelectSubscriber extends ActivityPelvilorActivity {

    //----Static Variables----
    private final static String LOG_TAG = AccountManager.class
            .getSimpleName();
    /**
     * Parallel arrays: index k of subscriberNames and index k of subscriberEmails are filled from
     * the same JSON entry, in the order the adapter shows them.
     */
    public String[] subscriberNames;
    public String[] subscriberEmails;
    private RecyclerView subscribersRecyclerView;
    private RecyclerView.Adapter subscribersAdapter;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_subscriber);

        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setCenterTextVisibility(View.VISIBLE);
        TextView centerText = headerBar.centerText;

        centerText.setText(AppUtils.getStringOrEmpty(this, R.string.select_subscriber));

        subscribersRecyclerView = (RecyclerView) findViewById(R.id.subscribersRecyclerView);
        // Declares that changes to the adapter's content do not alter the RecyclerView's own size,
        // which lets it skip a full relayout.
        subscribersRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        subscribersRecyclerView.setLayoutManager(layoutManager);

        int length = AccountManager.instance.installerUsers.length();
        subscriberNames = new String[length];
        subscriberEmails = new String[length];
        // Entries are stored in reverse: entry i lands at length - i - 1, so with three users
        // entry 0 ends up at index 2 and the last entry is listed first. A JSONException ends the
        // loop and leaves the remaining slots null.
        for (int i = 0; i < length; i++) {
            try {
                JSONObject subscriber = AccountManager.instance.installerUsers.getJSONObject(i);
                String value = subscriber.getString("name");
                subscriberNames[length - i - 1] = value;
                value = subscriber.getString("email");
                subscriberEmails[length - i - 1] = value;
            } catch (JSONException e) {
                String myError = e.getMessage();
                break;
            }
        }

        subscribersAdapter = new UserListAdapter(
                subscriberNames, subscriberEmails);
        subscribersRecyclerView.setAdapter(subscribersAdapter);

        subscribersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), subscribersRecyclerView,
                new RecyclerItemClickListener.OnItemClickCallback() {
                    @Override
                    public final void onItemClick(int position) {
                        // The position indexes the reversed arrays directly, matching the row the
                        // adapter drew from those same arrays.
                        AccountManager.instance.selectedSubscriberName = subscriberNames[position];
                        AccountManager.instance.selectedSubscriberEmail = subscriberEmails[position];
                        Intent intent = new Intent(ActivitySelectSubscriber.this, ActivitySelectSubscriberEnterPassword.class);
                        startActivity(intent);
                    }
                }));
    }
}
