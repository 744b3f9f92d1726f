/*
 * Lists the accounts in AccountManager.instance.accounts so the user can pick whose cameras to
 * view. loadUsers puts the current user's account first and the rest sorted by selectedName;
 * onCreate then builds name and camera-count arrays at the same indices for UserCountListAdapter.
 * A tap maps its position back into users and, on a worker thread, switches the account and
 * fetches viewer info and camera status behind a dialog before opening a device screen.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvilor.manythingviewer.Activities.InstallerManager.RecyclerItemClickListener;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.CameraRepository;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.UserCountListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySelectUser extends ActivityPelvilorActivity {
	private static final String TAG = AccountManager.class.getSimpleName();
	
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Display order of the accounts; list positions index straight into it.
	 */
	private List<CameraRepository> users;
	public String[] userNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_subscriber);
		final HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		header.centerText.setText(getString(R.string.select_user));
		this.recyclerView = (RecyclerView) this.findViewById(R.id.subscribersRecyclerView);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);
		this.users = new ArrayList<>();
		this.loadUsers();
		final int selectNum = users.size();
		this.userNames = new String[selectNum];
		final int[] userCameras = new int[selectNum];
		for (int n = 0; n < selectNum; ++n) {
			final CameraRepository account = this.users.get(n);
			this.userNames[n] = account.selectedName;
			userCameras[n] = account.cameras.size();
		}
		this.adapter = new UserCountListAdapter(this.userNames, userCameras);
		this.recyclerView.setAdapter(this.adapter);
		this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.getBaseContext(), this.recyclerView, new RecyclerItemClickListener.OnItemClickCallback() {
			@Override
			public void onItemClick(final int position) {
				new Thread() {
					@Override
					public void run() {
						// Runs off the UI thread so the AccountManager requests do not block it,
						// while the dialog is shown and dismissed through runOnUiThread because
						// views may only be touched there.
						AccountManager.instance.setAccount(users.get(position));
						
						// With 20 cameras the user gets ActivityDeviceList; with 21 or more,
						// ActivitySelectDevice.
						final int size = AccountManager.instance.cameras.size();
						// large camera lists get the device selection screen instead of the full list
						final Class<?> newClass = size > 20 ? ActivitySelectDevice.class : ActivityDeviceList.class;

						ActivitySelectUser.this.runOnUiThread(() -> ActivitySelectUser.this.showDialog("", "", 3));
						AccountManager.instance.requestViewerInfo();
						AccountManager.instance.fetchCameraStatus();
						ActivitySelectUser.this.runOnUiThread(() -> ActivitySelectUser.this.dismissDialog());
						final Intent intent = new Intent(ActivitySelectUser.this, (Class)newClass);
						ActivitySelectUser.this.startActivity(intent);
					}
				}
				.start();
			}
		}));
	}

	private void loadUsers() {
		CameraRepository selected = null;
		// The entry keyed by userId is held aside so sorting cannot move it, then put in front:
		// keys a, b, c with userId b give b, a, c.
		for (final String key : AccountManager.instance.accounts.keySet()) {
			if (key.equals(AccountManager.instance.userId)) {
				selected = AccountManager.instance.accounts.get(key);
			}
			else {
				this.users.add(AccountManager.instance.accounts.get(key));
			}
		}
		// String.compareTo is case-sensitive, so upper-case names sort before lower-case ones.
		Collections.sort(this.users, (account1, account2) -> account1.selectedName.compareTo(account2.selectedName));
		if (selected != null) {
			this.users.add(0, selected);
		}
	}
	
    @Override
	public void onBackPressed() {
		final Intent startSelectFunction = new Intent(this, ActivitySelectFunction.class);
		this.startActivity(startSelectFunction);

		// Must follow startActivity to replace the default transition with a slide.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		this.finish();
	}
}
