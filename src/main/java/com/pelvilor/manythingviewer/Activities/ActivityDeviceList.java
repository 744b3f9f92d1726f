/*
 * Shows the account's devices in a list or a grid of RecyclerViews and keeps them current while
 * the screen is in front. DeviceLoadTask logs in and fetches viewer info and camera status off the
 * UI thread, then onPostExecute calls refreshDeviceList, which refills the shared devices list
 * from getGroups() and notifies the one adapter that both recyclers wrap. onResume starts three
 * refresh sources: a load task, refreshRunnable every 30 seconds for motion thumbnails, and
 * LiveSessionThread every 5 minutes for camera status; onPause and onDestroy stop them. Dragging
 * an item sets updatesPaused so refreshes wait until the drag ends, and a long click toggles edit
 * mode on both drag managers.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.PelvilorCustom.AppConstants;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.DeviceListAdapter;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public class ActivityDeviceList extends ActivityPelvilorActivity {
	private final String tag = ActivityDeviceList.class.getSimpleName();
	
	/**
	 * Preference key holding the chosen view order; the field initializer of viewOrder reads it
	 * and setViewOrder writes it.
	 */
	private final String viewOrderKey = "listViewOrder";
	
	/**
	 * setViewOrder matches only the grid and cards values, so any other stored value, including 3,
	 * shows the list layout.
	 */
	private final int viewOrderList = 0;
	private final int viewOrderGrid = 1;
    private final int viewOrderCards = 2;
	private final int viewOrderExtra = 3;
	
	RelativeLayout noDevicesLayout;
	RelativeLayout cameraListLayout;
	RelativeLayout backgroundLayout;
	TextView noCamerasText;
	TextView cameraSetupText;
	TextView cameraSetupText2;
	/**
	 * Evaluated when the activity object is constructed, before onCreate, so
	 * AccountManager.instance and its prefs must already exist by then.
	 */
	int viewOrder = AccountManager.instance.prefs.getInt(viewOrderKey, viewOrderList);
	
	private HeaderBar header;
	private RelativeLayout listContainer;
	private RecyclerView deviceList;
	private RecyclerView deviceGrid;
	private TextView deviceText;
	DeviceListAdapter adapter;
	/**
	 * True between onResume and onPause; updateConnectionState shows the network error dialog only
	 * while this is set.
	 */
	private boolean resumed;
	private boolean updatesPaused;
	private boolean pendingRefresh;
	private boolean editMode;
	/**
	 * Set when a long click leaves edit mode, so the click that follows is swallowed instead of
	 * opening a stream; onDeviceClicked clears it again.
	 */
	private boolean suppressOpen;
	
	private Handler handler;
	/**
	 * Delay in milliseconds between refreshRunnable runs, 30000 being 30 seconds.
	 */
	private int refreshInterval = 30000;
	/**
	 * onPause stops and nulls this thread, so onResume creates a new one and never calls start
	 * twice on the same Thread.
	 */
	private LiveSessionThread liveSessionThread;

	private SwipeRefreshLayout swipeRefreshList;
	private SwipeRefreshLayout swipeRefreshGrid;

	/**
	 * The adapter is built with this list; refreshDeviceList clears and refills it in place rather
	 * than assigning a new list.
	 */
	private ArrayList<Device> devices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// instantiate our screen view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_list);
		
        Analytics.logPageView("device_list_v");
        // Records this screen as lastScreen 1; commit writes the preference synchronously.
        AccountManager.instance.prefsEditor.putInt("lastScreen", 1);
        AccountManager.instance.prefsEditor.commit();

		// instantiate and initialize the header bar
		header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		header.setRightImageVisibility(View.VISIBLE);

		// resize the right header image to 40dp x 40dp
		if (header.rightImage != null) {
			// applyDimension turns 40dp into pixels for the screen density, e.g. 40 × 2.0 = 80 px,
			// and the int cast drops any fraction.
			header.rightImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f,
					PelvilorApplication.getAppContext().getResources().getDisplayMetrics());
			header.rightImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f,
					PelvilorApplication.getAppContext().getResources().getDisplayMetrics());
			header.rightImage.requestLayout();
		}

		//customize the UI based on the value of the installer flag
		if(AppUtils.isAccountInstaller() == true){
			// With fewer than two accounts the left header slot shows the home icon in place of
			// text.
			if(AccountManager.instance.getAccountCount() < 2){
				header.showHomeIcon();
				header.hideLeftText();
				header.resizeLeftImage();
				header.setLeftMargins();
			}	
		}else{
			if(AccountManager.instance.getAccountCount() < 2){
				header.showHomeIcon();
				header.hideLeftText();
				header.setLeftMargins();
				if(header.leftImage != null) header.leftImage.setColorFilter(Color.WHITE);
				header.resizeLeftImage();
			}
			
			backgroundLayout = (RelativeLayout)findViewById(R.id.background);
 			backgroundLayout.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_grey_background));

		}
	
		TextView titleView = header.centerText;
		titleView.setText(AppUtils.getStringOrEmpty(this, R.string.viewer));
		titleView.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));

		// Find the camera List / Device List View:
		listContainer = (RelativeLayout) findViewById(R.id.listContainer);
		deviceList = (RecyclerView) findViewById(R.id.deviceList);
		deviceGrid = (RecyclerView) findViewById(R.id.deviceGrid);

		deviceText = (TextView)findViewById(R.id.deviceText);

		noDevicesLayout = (RelativeLayout) findViewById(R.id.noDevices);
		cameraListLayout = (RelativeLayout) findViewById(R.id.cameraList);
		backgroundLayout = (RelativeLayout)findViewById(R.id.background);
		noCamerasText = (TextView)findViewById(R.id.noCamerasText);
		cameraSetupText = (TextView)findViewById(R.id.cameraSetupText);
		cameraSetupText2 = (TextView)findViewById(R.id.cameraSetupText2);

		swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_list);
		swipeRefreshGrid = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_grid);

		// Only the visible recycler's swipe-refresh is enabled; setViewOrder swaps these flags
		// whenever it swaps the visible recycler.
		swipeRefreshList.setEnabled(true);
		swipeRefreshGrid.setEnabled(false);
		swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Analytics.logButtonClick("device_list_refresh_b");
				// Each pull starts a new DeviceLoadTask; the spinner stops when that task's
				// onPostExecute reaches refreshDeviceList.
				new DeviceLoadTask().execute();
			}
		});
		swipeRefreshGrid.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Analytics.logButtonClick("device_list_refresh_b");
				new DeviceLoadTask().execute();
			}
		});

		if(AppUtils.isAccountInstaller() == true){
			noCamerasText.setText(AppUtils.getStringOrEmpty(this, R.string.havent_set_up_devices));
		}else{
			noCamerasText.setText(AppUtils.getStringOrEmpty(this, R.string.havent_set_up_cameras));
		}

		deviceText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.ITALIC));
		deviceText.setText(AppUtils.getStringOrEmpty(this, R.string.problem_connecting_tap_reload));
		deviceText.setVisibility(View.GONE);

		devices = new ArrayList<Device>();
		// Seeded with the cached devices so the adapter has content before the first load
		// completes.
		devices.addAll(AccountManager.instance.devices);

		adapter = new DeviceListAdapter(this, devices);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// In landscape the list takes 70% of the screen width, e.g. 1920 px gives 1344 px.
			int width = (int) (metrics.widthPixels * 0.7f);
			deviceList.getLayoutParams().width = width;
		}
		configureRecycler(deviceList, 1);
		// The grid has 2 columns in portrait and 3 in landscape; the list always has 1.
		configureRecycler(deviceGrid, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3);
		// Must follow both configureRecycler calls, since it sets adapter.viewMode, shows one of
		// the two recyclers and refreshes the list.
		setViewOrder(viewOrder);

		// cycle through the three view orders
		header.listener = new HeaderBar.HeaderClickListener() {
			@Override
			public void onRightClick() {
				// Moves to the next order modulo 3, e.g. from cards 2 the increment gives 3, plus
				// 3 is 6, and 6 % 3 is 0, the list.
				setViewOrder((++viewOrder + 3) % 3);
			}
		};

        //run this while in portrait:
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //modify here if AppConstants.enableSync is true:
            if(AppUtils.isAccountInstaller() || AppConstants.enableSync == false){

                //hide the arrow and the second TextView:
                cameraSetupText2.setVisibility(View.INVISIBLE);
                ImageView leftArrow = (ImageView)findViewById(R.id.left_arrow);
                leftArrow.setVisibility(View.INVISIBLE);

                //switch image resources based on installer flag
                if(AppUtils.isAccountInstaller() == true){
                    ImageView iphone = (ImageView)findViewById(R.id.iphone);
                    iphone.setImageDrawable(getResources().getDrawable(R.drawable.iphone_graphic_branded));
                    cameraSetupText.setText(AppUtils.getStringOrEmpty(this, R.string.add_camera_manage_cameras));
                }else{
                    ImageView iphone = (ImageView)findViewById(R.id.iphone);
                    iphone.setImageDrawable(getResources().getDrawable(R.drawable.iphone_graphic_no_hikvision));
                }

            }
        }
		
		AppUtils.updateStreamTitle("viewer_opened", getRecorder(), true);

		// Created without a Looper argument on the main thread, so refreshRunnable runs there;
		// onResume's cancelRefresh needs it to exist already.
		handler = new Handler();
	}

	/**
	 * Drops any pending post of refreshRunnable so that only one 30-second chain runs at a time.
	 */
	private void cancelRefresh() {
		handler.removeCallbacks(refreshRunnable);
	}
	
	/**
	 * Gives one recycler its own grid layout manager, touch guard, drag manager and animator, all
	 * around the shared adapter.
	 */
	private void configureRecycler(RecyclerView recycler, int columnCount) {
		final int spanCount = columnCount;
		
		//setup recycler view
		final GridLayoutManager manager = new GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false);
		// Item type 0 takes a single span and type 1 takes the span count, a whole row. Any other
		// type returns -1.
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				switch(adapter.getItemViewType(position)) {

				case 0: return 1;
				case 1: return manager.getSpanCount();
				}
				return -1;
			}
		});
		
		//setup swipe and drag support
		RecyclerViewTouchActionGuardManager swipeManager = new RecyclerViewTouchActionGuardManager();
        swipeManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        swipeManager.setEnabled(true);
        RecyclerViewDragDropManager dragManager = new RecyclerViewDragDropManager();
        dragManager.setOnItemDragEventListener(headerListener);
        // Drags never start on long press, and on move only after onDeviceLongClicked turns edit
        // mode on for this manager.
        dragManager.setInitiateOnLongPress(false);
        dragManager.setInitiateOnMove(false);
        dragManager.setDragStartItemAnimationDuration(250);

	    // The adapter must have stable IDs, and each manager wraps one adapter. The same adapter is
	    // wrapped once for deviceList and once for deviceGrid, so both recyclers render the same
	    // devices list.
        RecyclerView.Adapter wrappedAdapter = dragManager.createWrappedAdapter(adapter);
        SimpleItemAnimator animator = new DraggableItemAnimator();
        // Change animations are turned off, so notifyDataSetChanged redraws items without a change
        // animation.
        animator.setSupportsChangeAnimations(false);

        //set up recycler to use all three
		recycler.setLayoutManager(manager);
        recycler.setAdapter(wrappedAdapter);
        recycler.setItemAnimator(animator);
		
        //set position of swipe element
        // Each RecyclerView may be attached only once per manager. configureRecycler builds fresh
        // managers on every call, so attaching is never repeated.
        swipeManager.attachRecyclerView(recycler);
        
        //set position of drag element
        dragManager.attachRecyclerView(recycler);
        
        // The drag manager is stored as the tag so that adapterListener.onDeviceLongClicked() can
        // reach it through getTag() when toggling edit mode.
        recycler.setTag(dragManager);
        // Set on each call; both calls assign the same listener object.
        adapter.deviceListener = adapterListener;
	}
	
	public void openClipChart(View v) {
		Analytics.logButtonClick("device_list_clip_chart_b");
		startActivity(new Intent(this, ActivityClipChart.class));
	}
	
	public void showDevices(View v) {
		Analytics.logButtonClick("device_list_unhide_devices_b");
		// Clearing cameraIds, the set onRemoveButtonClicked adds serials to, then rebuilding and
		// saving, restores removed devices before the list is redrawn.
		AccountManager.instance.cameraIds.clear();
		AccountManager.instance.updateCameraList();
		AccountManager.instance.saveAccountIds();		
		refreshDeviceList();
	}
	
	private void updateConnectionState() {
		// Posts to the UI thread so callers need not be on it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (BaseActivity.offline) {
					listContainer.setVisibility(View.GONE);
					deviceText.setVisibility(View.VISIBLE);

					// The error dialog only appears while the screen is resumed; in the background
					// only the views are switched.
					if (resumed) {
						Analytics.logPopupView("device_list_timeout_p");
						showDialog("", AppUtils.getStringOrEmpty(ActivityDeviceList.this, R.string.network_problem_error_code), 0);
					}					
				} else {
					listContainer.setVisibility(View.VISIBLE);
					deviceText.setVisibility(View.GONE);
					refreshDeviceList();
				}
			}
		});
	}
	
	/**
	 * Grid and cards both use deviceGrid and differ only in adapter.viewMode and the header icon;
	 * every other value falls through to the list.
	 */
	private void setViewOrder(int order) {
		//set layout according to order
		if(order == viewOrderGrid) {
			header.setRightImage(R.drawable.grid_pure_icon);
			adapter.viewMode = 1;
			deviceList.setVisibility(View.GONE);
			deviceGrid.setVisibility(View.VISIBLE);
			swipeRefreshList.setEnabled(false);
			swipeRefreshGrid.setEnabled(true);
		} else if(order == viewOrderCards) {
            header.setRightImage(R.drawable.list_icon);
            adapter.viewMode = 2;
            deviceList.setVisibility(View.GONE);
            deviceGrid.setVisibility(View.VISIBLE);
            swipeRefreshList.setEnabled(false);
            swipeRefreshGrid.setEnabled(true);
        } else {
			header.setRightImage(R.drawable.grid_icon);
			adapter.viewMode = 0;
			deviceGrid.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			swipeRefreshGrid.setEnabled(false);
			swipeRefreshList.setEnabled(true);
		}
		
		//save this setting
		AccountManager.instance.prefsEditor.putInt(viewOrderKey, order).commit();
		viewOrder = order;
		// Refreshes so the adapter redraws its items in the new viewMode.
		refreshDeviceList();
	}
	
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();		
		// Removes the pending refreshRunnable post so it stops rescheduling itself once the
		// activity is destroyed.
		cancelRefresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		ActivityPelvilorActivity.useRecorderAuth = false;
		
		// When isLoggedIn is not "true" the welcome screen is started, and the rest of onResume
		// still runs afterwards.
		if(!"true".equals(AccountManager.instance.prefs.getString("isLoggedIn", "0"))) {
			startActivity(new Intent(this, ActivityWelcomeScreen.class));
		}

		AppUtils.initHockeyApp(this);
		
		// Every resume starts a new load, which logs in again because DeviceLoadTask sets
		// forceRefresh.
		new DeviceLoadTask().execute();
		
		//set up polling to refresh session list
		if (liveSessionThread==null){
			liveSessionThread = new LiveSessionThread();
		}
		liveSessionThread.start();
		
		startRecorderThread();

		connect("live");

		//setup updates
		cancelRefresh();
		// Runs one thumbnail pass at once; its finally block then reposts it every refreshInterval
		// until cancelRefresh.
		refreshRunnable.run();
	}

	@Override
	protected synchronized void onPause() {
		//called when the screen is inactive in favor of another
		super.onPause();
		resumed = false;
		// Persists the account ids, including serials of removed devices, whenever the screen
		// leaves the foreground.
		AccountManager.instance.saveAccountIds();
	
		if (liveSessionThread != null) {
			// Clearing running stops the loop, and interrupt wakes the thread from its 5-minute
			// sleep; the exception is caught, the loop sees running false and exits.
			liveSessionThread.running = false;
			liveSessionThread.interrupt();
		}
		liveSessionThread = null;
		stopRecorderThread();
	
		cancelRefresh();
	}
	
    Runnable refreshRunnable = new Runnable() {
    	@Override
    	public void run() {
    		 try {
    		    //Start of Timer Action
				int j;
    			for ( j = 0; getGroups().size() > j; j++) {
		            // Only LIVE or STANDBY devices get a MotionThumbsTask on each pass.
		            if((getGroups().get(j).status == Device.Status.LIVE)||(getGroups().get(j).status == Device.Status.STANDBY)){
		            	Device camera = getGroups().get(j);
		                camera.new MotionThumbsTask(camera).execute(new String[0]);
		            }
		         }
    	       //End of Timer Action
    		 } finally {
    		    // Reposted in finally so the 30-second cycle continues even when the loop throws.
    		    handler.postDelayed(refreshRunnable, refreshInterval);
    		 }
    	}
    };
	
  	/**
  	 * Rebuilds the shared list from getGroups() on the UI thread and notifies the adapter, or
  	 * defers while a drag is running.
  	 */
  	private void refreshDeviceList(){
		if (!updatesPaused) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Built and appended after the real devices on every refresh, so the list
					// always ends with one extra entry, even when getGroups() is empty.
					Device proxyDevice = new Device();
					proxyDevice.slot = 1;
					proxyDevice.serial = "-1";
					devices.clear();
					devices.addAll(getGroups());
					devices.add(proxyDevice);					
					adapter.notifyDataSetChanged();
					// Both spinners are stopped because either recycler could have started the
					// refresh.
					swipeRefreshList.setRefreshing(false);
					swipeRefreshGrid.setRefreshing(false);
				}
			});
		} else {
			// While a drag is in progress, refreshes are collapsed into a single pending flag.
			// headerListener.onItemDragFinished() replays one refresh when the drag ends.
			pendingRefresh = true;
		}
	}
  	
  	@Override
  	public final void onLoaded() {
		// Redraws the list whenever the base activity reports that data has loaded.
		refreshDeviceList();		
	}

	// pauses list refreshes while an item is being dragged
	private RecyclerViewDragDropManager.OnItemDragEventListener headerListener = new RecyclerViewDragDropManager.OnItemDragEventListener() {
		@Override
		public void onItemDragStarted(int position) {
		  updatesPaused = true;
		}
		@Override
		public void onItemDragPositionChanged(int fromPosition, int toPosition) {
		}
		@Override
		public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		  // The drag result is not checked; a pending refresh is replayed whether or not the drop
		  // succeeded.
		  updatesPaused = false;
		  if (pendingRefresh) {
		    pendingRefresh = false;
		    refreshDeviceList();
		  }
		}
		@Override
		public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
		}
	};
	
	// opens, edits and removes devices
	private DeviceListAdapter.DeviceListListener adapterListener = new DeviceListAdapter.DeviceListListener() {

		@Override
		public void onDeviceClicked(Device device) {

			// Outside edit mode, a click stores the device in BaseActivity.currentGroup before
			// starting ActivityCoverFlowStream.
			if(!editMode && !suppressOpen) {
				BaseActivity.currentGroup = device;
				startActivity(new Intent(ActivityDeviceList.this, ActivityCoverFlowStream.class));
			}

			if(suppressOpen) suppressOpen = false;
		}

		@Override
		public void onDeviceRemoved() {
			refreshDeviceList();
		}

		@Override
		public void onDeviceLongClicked() {
			editMode = !editMode;
			// Leaving edit mode arms suppressOpen so the next click is swallowed rather than
			// opening a stream.
			if(!editMode) suppressOpen = true;
			adapter.editMode = editMode;
			((RecyclerViewDragDropManager)deviceList.getTag()).setInitiateOnMove(editMode);
			((RecyclerViewDragDropManager)deviceGrid.getTag()).setInitiateOnMove(editMode);
			refreshDeviceList();
		}

		@Override
		public void onRemoveButtonClicked(int fromPosition) {
			// The position is saved before removal and the serial is added to cameraIds.
			// showDevices clears that set to bring hidden devices back.
			Device d = getGroup(fromPosition);
			// Passes the last index before removal, e.g. with 5 groups the saved position is 4.
			d.savePosition(getGroups().size()-1);
			AccountManager.instance.cameraIds.add(d.serial);
			// Removes the device from the groups without redrawing; the list updates on the next
			// refreshDeviceList.
			getGroups().remove(d);
		}

	};

	@Override
	public void onBackPressed() {
		Analytics.logButtonClick("device_list_back_b");
		// A demo account logs out on back instead of navigating to another screen.
		if(AppUtils.isDemoAccount()){
			logOut(null);
		}else{
			// Two or more accounts with no single active session go to user selection; every other
			// case goes to function selection.
			if (AccountManager.instance.getAccountCount() >= 2 && findOnlyActiveSession() == null){
				startActivity(new Intent(this, ActivitySelectUser.class));
			}else{
				startActivity(new Intent(this, ActivitySelectFunction.class));
			}

	        // Slides the next screen in from the left and closes this one.
	        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	        finish();
		}				
	}
	

	@Override
	public final void onOffline() {
		// The base class handles the state change first, then the views follow
		// BaseActivity.offline.
		super.onOffline();
		updateConnectionState();
	}

	@Override
	public final void onOnline() {
		super.onOnline();
		updateConnectionState();
	}
	
	public void logOut(View v){
        Analytics.logButtonClick("menu_log_out_b");
		AppUtils.logOut(getApplicationContext());
		startActivity(new Intent(this, ActivityWelcomeScreen.class));
	}
	
    private final class LiveSessionThread extends Thread {
    	/**
    	 * Cleared by onPause to end the loop.
    	 */
    	boolean running;
    	
    	@Override
    	public void run() {
    		running = true;
    		while(running) {
    			try {
    				// 60000 × 5 is 300000 ms, five minutes between status fetches.
    				sleep(60000 * 5);    				
    				// Checked again after waking, so a stop during the sleep skips the fetch.
    				if(running){
    					AccountManager.instance.fetchCameraStatus();
						refreshDeviceList();
    				}				
    			} catch (Exception e) {
    				// keep polling until stopped
    			}
    		}
    	}
    }
    
    /**
     * Reloads the account and camera status in the background, then updates the views and the
     * empty-state layout on the UI thread.
     */
    final class DeviceLoadTask extends AsyncTask<Object, Void, Object> {

	boolean hasError;
	boolean forceRefresh = false;

	public DeviceLoadTask() {
	    super();
	    // The only constructor sets this, so each task logs in whatever the cached state.
	    forceRefresh = true;
	}

	@Override
	protected void onPreExecute() {
		// A loading dialog of type 3 appears only when there are no cached devices or the token is
		// not valid.
		if(AccountManager.instance.devices == null || AccountManager.instance.devices.size() <= 0
				|| !AccountManager.instance.hasValidToken()) {
			showDialog("", "", 3);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
	    if (forceRefresh || AccountManager.instance.devices == null || AccountManager.instance.devices.size() <= 0
	    	|| !AccountManager.instance.hasValidToken()) {
	    	// A failed login sets hasError, which skips the viewer info, status fetch, session
	    	// resume and thumbnail requests below.
	    	hasError = !AccountManager.instance.login();
	    }               

	    if(!hasError) {                
	        AccountManager.instance.requestViewerInfo();
	        AccountManager.instance.fetchCameraStatus();
	    }
	    
	    if(!hasError) {
	        resumeSessions();
	        // A snapshot of the groups lets the thread below iterate without touching the live
	        // list.
	        final ArrayList<Device> groups = new ArrayList<Device>(getGroups());
	        // Thumbnail capture requests go out on their own thread so doInBackground returns
	        // without waiting for them.
	        new Thread() {
	            public void run() {
	                for (Device group : groups) {
	                    if(group != null && ((group.status == Device.Status.LIVE)||(group.status == Device.Status.STANDBY))){
	                    	AppUtils.sendDeviceRequest(group, "/capturethumb");
	                    }
	                }
	            }
	        }.start();
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Object result) {                       
	    // Dismisses the dialog even if onPreExecute never showed it.
	    dismissDialog();

	    updateConnectionState();
	    refreshDeviceList();

	    if(!hasError) {
	    	// A pending notification opens the stream screen once after a successful load, and the
	    	// flag is reset so it does not open again.
	    	if (ActivityMainActivity.notificationHandled==true) {
				startActivity(new Intent(ActivityDeviceList.this, ActivityCoverFlowStream.class));
				ActivityMainActivity.notificationHandled = false;
	    	}
	    }
	    
	    // With no devices and no removed serials the empty-state layout is shown and rotation is
	    // locked to NOSENSOR; otherwise the list is shown and rotation follows the sensor.
	    if((getGroups().size() <= 0)&&(AccountManager.instance.cameraIds.size() <= 0)) {
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	if(cameraListLayout != null) cameraListLayout.setVisibility(View.GONE);
	            	if(noDevicesLayout != null) {
	            		noDevicesLayout.setVisibility(View.VISIBLE);
	            		noCamerasText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
            			cameraSetupText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
	            		cameraSetupText2.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));

	            		backgroundLayout.setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
	            	}
	            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	            }
	        });
	    } else {
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	if(cameraListLayout != null) cameraListLayout.setVisibility(View.VISIBLE);
	            	if(noDevicesLayout != null) noDevicesLayout.setVisibility(View.GONE);  
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	            }
	        });
	    }       
	}       
	}
    
}
