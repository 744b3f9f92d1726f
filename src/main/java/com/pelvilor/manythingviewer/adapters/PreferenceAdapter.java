/*
 * Renders a list of settings MenuItems as one of seven row layouts chosen by itemType: 0 category
 * header, 1 switch, 2 and 3 title with summary, 4 plain text, 5 checkbox, 6 edit box. getView
 * inflates a layout only when no view is recycled, caches its children in a PreferenceViewHolder,
 * binds the title and summary, then attaches listeners for switches, check boxes, the device-name
 * box and row clicks. User changes are written through MenuItem.saveValue or putPreference,
 * followed by notifyDataSetChanged to redraw and refresh() to call the optional OnChangeListener.
 * Static fields of ActivitySettingsNew carry state between screens: a rowStyle 6 click stores its
 * options there, and checkbox rows with rowStyle -1 read them back.
 */
package com.pelvilor.manythingviewer.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.Activities.ActivityAccount;
import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew.MenuItem;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public class PreferenceAdapter extends BaseAdapter
{
	
	@SuppressWarnings("unused")
	private static final String TAG = PreferenceAdapter.class.getSimpleName();
	

	/**
	 * Called by refresh() after a change has been saved, so the host can send the pending
	 * settings.
	 */
	public interface OnChangeListener {
	
		void sendPendingSettings();
	}

	/**
	 * Set by the host after construction; while it is null, refresh() does nothing.
	 */
	public OnChangeListener listener;

	private ArrayList<MenuItem> settings;
	private BaseActivity activity;
	private final LayoutInflater inflater;
	private final Typeface typeface =  Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(),
			 "fonts/MuseoSans100/MuseoSans100.otf");
	
	
	/**
	 * Only the fields used by a row's type are filled in; the rest stay null, and the binding code
	 * in getView tests for null to decide which steps apply to a row.
	 */
	private final class PreferenceViewHolder{
		TextView title;
		TextView summary;
		Switch toggle;
		EditText editBox;
		CheckBox checkBox;
		RelativeLayout layout;
	}

	public PreferenceAdapter(final BaseActivity moduleActivity, final ArrayList<MenuItem> settingsArrayList)
	{
		activity = moduleActivity;
		settings = settingsArrayList;
		inflater = LayoutInflater.from(activity);
		
	}

	@Override
	public int getCount()
	{
		// A null list is shown as an empty list instead of failing.
		if (settings == null) return 0;
		return settings.size();
	}

	@Override
	public Object getItem(final int position)
	{
		return settings.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent)
	{
		View v = convertView;
		final int type;
		try
		{
			// The type is computed before reuse. The list recycles views only within the same type
			// (getViewTypeCount returns 7), so a recycled view's holder matches this type's
			// layout.
			type = getItemViewType(position);
			PreferenceViewHolder holder;
			if (convertView != null)
			{
				holder = (PreferenceViewHolder) convertView.getTag();
			}
			else
			{
								
				holder = new PreferenceViewHolder();
				// No default case is needed, because getItemViewType maps every unknown itemType
				// to 0.
				switch (type)
				{
				case 0:
					v = inflater.inflate(R.layout.custom_preference_category,
							null);
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.title.setTextColor(Color.BLACK);
						
					holder.title.setTypeface(typeface, Typeface.NORMAL);
	
					break;
				
				case 1:	
					v = inflater.inflate(R.layout.custom_switch_preference, null);
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.toggle = (Switch)v.findViewById(R.id.switch1);
					holder.title.setTypeface(typeface);
					break;
				
				case 2:
					v = inflater.inflate(R.layout.custom_preference, null);
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.summary = (TextView)v.findViewById(R.id.textView2);
					holder.title.setTypeface(typeface);
					break;
				
				// Shares type 2's layout. The only difference comes later: the DeviceName summary
				// is cut to 20 characters only for type 2.
				case 3:
					v = inflater.inflate(R.layout.custom_preference, null);
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.summary = (TextView)v.findViewById(R.id.textView2);
					holder.title.setTypeface(typeface);
					break;
				
				case 4:
					v = inflater.inflate(R.layout.custom_plaintext_preference, null);
					holder.layout = (RelativeLayout)v.findViewById(R.id.layout1); 
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.title.setTypeface(typeface);
					break;

				case 5:
					v = inflater.inflate(R.layout.custom_preference_checkbox, null);
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.checkBox = (CheckBox)v.findViewById(R.id.checkBox1);
					holder.title.setTypeface(typeface);
					break;
					
				case 6:
					v = inflater.inflate(R.layout.custom_editbox_preference, null);
					holder.title = (TextView)v.findViewById(R.id.textView1);
					holder.editBox = (EditText)v.findViewById(R.id.editBox1);
					holder.title.setTypeface(typeface);
					break;
				
				}
				v.setTag(holder);
			}
		
			final MenuItem item = settings.get(position);
			// Plain-text rows show the item's footnote instead of its title. When the footnote is
			// null they fall back to ActivitySettingsNew.pendingKey, which a rowStyle 6 click
			// sets. The font and text size are reapplied on every bind.
			if (type == 4)
			{
				holder.title.setTypeface(typeface,Typeface.NORMAL);
				holder.title.setTextSize(16);
				if(item.footnote != null){
					holder.title.setText(item.footnote);
				}
				else{
					holder.title.setText(ActivitySettingsNew.pendingKey);
				}
			}
			else
			{
				if (holder.title != null){
					holder.title.setText(item.title);
				}
			}
			if (holder.summary != null)
			{
				try
				{
					// The summary starts from getDisplayValue() and is then overridden for a few
					// keys. An exception inside this block leaves the summary as it was set so
					// far.
					holder.summary.setText(item.getDisplayValue());
					holder.summary.setTypeface(typeface);
					
					if(item.key.equals("NoNetworkBehaviour")){
						// For example, a 15-character value becomes its first 10 characters
						// followed by "...".
						String str = truncate(holder.summary.getText().toString(), 10);
						holder.summary.setText(str);


					}else if(item.key.equals("NVRMode")){
						// For NVRMode the summary ignores the stored value and follows the group's
						// enabled flag: entryLabels[1] when enabled, entryLabels[0] otherwise.
						if(activity.getCurrentGroup().enabled){
							holder.summary.setText(item.entryLabels[1]);
						}else{
							holder.summary.setText(item.entryLabels[0]);
						}
					}
					if(type == 2)
					{	
						if(item.key.equals("DeviceName")){


							// The limit is 20 characters, or 10 when the screen is 349dp wide or
							// less (see truncate).
							String str = truncate(holder.summary.getText().toString(), 20);

							holder.summary.setText(str);
						}
					}
				}
				catch (final Exception ex)
				{     ex.toString();

				}
			}
			
			if (holder.toggle != null){
				
				// The old listener is removed first, so setChecked on a recycled row cannot fire
				// the previous row's handler and save its value.
				holder.toggle.setOnCheckedChangeListener(null);
				
		        final Object tempValue = ActivitySettingsNew.getPrefsSnapshot((ActivitySettingsNew) activity).get(item.key);
		        // A missing or non-Boolean stored value shows the switch as off.
		        final boolean newValue = tempValue instanceof Boolean ? tempValue.equals(true) : false;
		        holder.toggle.setChecked(newValue);

				holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public final void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
						{
							if (item.key.equals("MuteAudio"))
							{
								// Turning MuteAudio on is refused when StillsOnly is off and the
								// footnote starts with "7.0". An update dialog is shown and
								// isChecked is forced to false, so false is what gets saved below.
								if(!ActivitySettingsNew.getSharedPrefs((ActivitySettingsNew) activity).getBoolean("StillsOnly", false)){

									new StringBuilder("iOS 7 Debug ->").append(item.footnote);
									if (item.footnote.startsWith("7.0"))
									{
										Analytics.logPopupView("settings_update_iOS_mute_p");
										activity.showDialog(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.update_required),
												AppUtils.getStringOrEmpty(activity, R.string.update_device_ios7), 4);
										isChecked = false;
										item.turnOffBoolean();
									}
								}
							}
							
							// StillsOnly is mirrored into MuteAudio: switching it on writes
							// MuteAudio true, and switching it off writes MuteAudio false.
							if (item.key.equals("StillsOnly"))
							{
									item.putPreference("MuteAudio",true);
							}
						}
						else
						{
							if (item.key.equals("StillsOnly"))
							{
									item.putPreference("MuteAudio",false);
							}
							
							// Every switch turned off also calls turnOffBoolean before
							// saveValue(false).
							item.turnOffBoolean();
						}
						
						// sessionInProgress writes a matching pair of commands: on gives start 1
						// and end 0 and sets AccountManager.instance.ready; off gives start 0 and
						// end 1.
						if(item.key.equals("sessionInProgress")){
							if(isChecked){
								
								AccountManager.instance.ready = true;
								
								item.putPreference("recordingCommandStart",1);
								item.putPreference("recordingCommandEnd", 0);
							}
							else{
								
								item.putPreference("recordingCommandStart", 0);
								item.putPreference("recordingCommandEnd", 1);
							}
						}
							
						// Saves the final isChecked, which the MuteAudio check may have forced to
						// false.
						item.saveValue(isChecked);

						// Redraws first, then lets the listener send what was just saved.
						notifyDataSetChanged();
						refresh();
					}		
				});
			}
			if(holder.editBox != null){


				holder.editBox.setTypeface(typeface, Typeface.BOLD);

				
				// The EditText's own background is removed; the surrounding editBoxHolder gets the
				// installer or standard drawable instead.
				holder.editBox.setBackground(null);
				
				RelativeLayout relativeLayout = (RelativeLayout)v.findViewById(R.id.editBoxHolder);	
				
				if(AppUtils.isAccountInstaller()){
					relativeLayout.setBackgroundResource(R.drawable.edit_text_background_for_installers);
				}
				else{
					relativeLayout.setBackgroundResource(R.drawable.edit_text_background);
				}
				
				if(item.key.equals("DeviceName")){
                    
                    final PreferenceViewHolder holderCopy = holder;
					// Shows the stored DeviceName, or the device model name when none is stored.
					final String defaultDeviceName = ActivitySettingsNew.getSharedPrefs((ActivitySettingsNew) activity)
				            .getString("DeviceName", AppUtils.getDeviceModelName());
					holder.editBox.setText(defaultDeviceName);

					
					holder.editBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				          // Only the Done action is handled. Returning false lets the editor's
				          // default handling still run.
				          if (actionId == EditorInfo.IME_ACTION_DONE) {
				        	
				        	  
				        	  String newDeviceName = v.getText().toString();
				        	  
				        	  
				        	 
				        	  String deviceUid = "";
				        	  
				        	 
				        	  // The name is registered under this phone's uid when the group is
				        	  // connected, otherwise under the group's deviceId.
				        	  if(activity.getCurrentGroup().connected){
				        		  deviceUid = AppUtils.getPhoneUid();
				        	  }  
				        	  else{
				        		  deviceUid = activity.getCurrentGroup().deviceId;
				        	  }
				        	  
				        	  // An empty name is ignored. Otherwise the name is saved, redrawn and
				        	  // sent before the network work starts.
				        	  if(!newDeviceName.isEmpty() || !newDeviceName.equals("")){
				        	  
				        	  	
						        	new StringBuilder("New device name for ").append(deviceUid).append(" is ").append(newDeviceName);
						        	
						        	item.saveValue(newDeviceName);
						        	ActivityCamera.loggedIn = false;
						        	
						        	notifyDataSetChanged();
						        	refresh();
						        	
						        	final String uidCopy = deviceUid;
						        	holderCopy.editBox.setCursorVisible(false);
						        	// The registration and a fresh login run on a new thread so
						        	// they do not block the UI. The demo account skips both, and
						        	// dialog type 13 is shown while they run.
						        	new Thread(){
						        		
						        		@Override
						        		public void run(){
						        			// the device name is not changed for the demo account
						        			if(!AppUtils.isDemoAccount())
						        			{
						        				activity.showDialog("", "", 13);
						        				AppUtils.registerPhoneName(uidCopy,newDeviceName);
						        				AccountManager.instance.login();
						        				activity.dismissDialog();
						        			}
						        		}
						        		
						        	}.start();		
								}
				          }
				          return false;
				        }
				});
				
					//set the cursor position at end of text when the edit text receives the focus...
					holder.editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
			        public void onFocusChange(View v, boolean hasFocus) {
		            // Any focus change puts the cursor after the last character.
		            holderCopy.editBox.setSelection(holderCopy.editBox.getText().length());
			        }
				});

				}
			}
			// Rows with rowStyle above 0 open a new ActivitySettingsNew with that rowStyle as
			// "menuScreen". Other rows have their click listener cleared, so a recycled view does
			// not keep a previous row's listener.
			if (item.rowStyle > 0){
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(final View v){
						if(item.rowStyle == 6){
							// These static fields hand the options, key, footnote and title to the
							// next screen, whose checkbox rows read them back.
							ActivitySettingsNew.dynamicEntries = item.entryLabels;
							ActivitySettingsNew.dynamicValues = item.entryValues;
							ActivitySettingsNew.selectedLabel = item.key;
							ActivitySettingsNew.pendingKey = item.footnote;
							ActivitySettingsNew.formatTemplate = item.title;
						}
						activity.startActivityInternal(new Intent(activity, ActivitySettingsNew.class).putExtra(
								"menuScreen", item.rowStyle), false);
					}
				});
				
			}
			else{
				v.setOnClickListener(null);
			}
			if (holder.checkBox != null){

				if(item.rowStyle==-1){
						// An option row takes its key from selectedLabel and treats its own
						// position as an index into dynamicValues. It shows checked when the
						// stored value equals dynamicValues[position]; if the comparison throws,
						// the row stays unchecked.
						item.key = ActivitySettingsNew.selectedLabel;
						Object selectedVal;
						if(ActivitySettingsNew.getPrefsSnapshot((ActivitySettingsNew) activity).containsKey(item.key)){
							selectedVal = ActivitySettingsNew.getPrefsSnapshot((ActivitySettingsNew) activity).get(item.key);
						}
						else{
							selectedVal = null;
						}
						boolean checked = false;
						try{
							if(AppUtils.valuesEqual(selectedVal, ActivitySettingsNew.dynamicValues[position])){
								checked = true;
							}
							else{
								checked = false;
							}
						}catch(Exception e){
							e.toString();
						}

						// NVRMode ignores the stored value. Position 0 means off and any other
						// position means on, following the group's enabled flag. The row found
						// checked is saved during binding when the stored value differs.
						if(item.key.equals("NVRMode")){
							if(activity.getCurrentGroup().enabled){
								if(position != 0){
									checked = true;
								}
								else{
									checked = false;
								}
							}
							else{
								if(position == 0){
									checked = true;
								}
								else{
									checked = false;
								}
							}
							if(checked && !AppUtils.valuesEqual(selectedVal, ActivitySettingsNew.dynamicValues[position])){
								item.saveValue(ActivitySettingsNew.dynamicValues[position]);
								notifyDataSetChanged();
								refresh();
							}
						}

						
						// The option is saved only when proceed stays true; the checks below can
						// set it to false.
						holder.checkBox.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{

								boolean proceed = true;
								if(item.key.equals("NVRMode")){
									// Option 1 enables NVR mode and any other option disables it.
									// The group flag changes at once, and a new thread sends
									// "nvrmode" through DeviceSettingsSync, but only when the flag
									// actually changes.
									if(position == 1){
										if(!activity.getCurrentGroup().enabled){
											activity.getCurrentGroup().enabled = true;
											new Thread(){
												@Override
												public void run(){
													DeviceSettingsSync deviceSettingsSync = new DeviceSettingsSync(activity.getCurrentGroup(), activity);
													deviceSettingsSync.sendSetting("nvrmode", 
															(activity.getCurrentGroup().enabled ? "true":"false"));
												}
											}.start();
										}
									}
									else{
										if(activity.getCurrentGroup().enabled){
											activity.getCurrentGroup().enabled = false;
											new Thread(){
												@Override
												public void run(){
													DeviceSettingsSync deviceSettingsSync = new DeviceSettingsSync(activity.getCurrentGroup(), activity);
													deviceSettingsSync.sendSetting("nvrmode", 
															(activity.getCurrentGroup().enabled ? "true":"false"));
												}
											}.start();
										}
									}
								}
								
								// Switching to motion recording is refused while the server forces
								// record-on-motion (forceRom). Button 0 of the dialog opens the account
								// or plan screen with an UpgradeReason.
								if(item.key.equals("RecordOnMotionEnabled")){
									if(UserSession.instance.forceRom){
										final String title = AppUtils.getStringOrEmpty(activity, R.string.continuous_recording);
										final String message = AppUtils.getStringOrEmpty(activity, R.string.continous_recording_buy_subscription);
										activity.showDialogWithListener(title, message, 1,
										new MessageDialog.DismissCallback(){
											@Override
											public void onResult(final int button){
												if(button == 0){
													final String upgradeReason = "continuous_recording_prevented";
													final Intent intent = new Intent(activity, 
													AppUtils.isAccountInstaller() ?ActivityAccount.class: ActivityMyPlan.class);
													final Bundle bundle = new Bundle();
													bundle.putString("UpgradeReason", upgradeReason);
													intent.putExtras(bundle);
													activity.startActivity(intent);
									                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
												}
											}
										});
										proceed = false;
									}
								}
								
								// Option 2 of NoNetworkBehaviour is refused with an error dialog
								// while RecordOnMotionEnabled is stored as true.
								if(item.key.equals("NoNetworkBehaviour") && (position==2)){
									if(AppUtils.getBooleanPreference("RecordOnMotionEnabled", ActivitySettingsNew.getSharedPrefs((ActivitySettingsNew) activity))){
										final String title = AppUtils.getStringOrEmpty(activity, R.string.error);
										final String message = AppUtils.getStringOrEmpty(activity, R.string.custom_menu_adapter_error_continuous_mode);
										activity.showDialog(title, message, 4);
										proceed = false;
									}
								}

								// When proceed is false nothing is saved; the redraw puts every
								// checkbox back to the stored value, and refresh() is skipped.
								if(proceed){
									item.saveValue(ActivitySettingsNew.dynamicValues[position]);
	
									notifyDataSetChanged();
									refresh();
								}else{
									notifyDataSetChanged();
								}
							}
						});
					
						if(checked){
							holder.checkBox.setChecked(true);
						}
						else{
							holder.checkBox.setChecked(false);
						}

				}
			}

			// An item's own click listener is set last, so it replaces any rowStyle navigation set
			// above.
			if (item.clickListener != null)
			{
				v.setOnClickListener(item.clickListener);
				
			}
		}
		catch (final Exception ex)
		{
			// Any exception during binding returns the view as it was built so far.
			new StringBuilder("Adapter failed to getView(): ").append(ex);
			return v;
		}
		
		return v;
	}
	
	private void refresh(){
		if(listener != null){
			listener.sendPendingSettings();	
		}
	}

	
	@Override
	public int getItemViewType(final int position){
		int type = 0;
		// itemType values 0 to 6 pass through unchanged; any other value falls back to 0, the
		// category layout.
		if (settings.get(position).itemType == 0){
			type = 0;
		}else if (settings.get(position).itemType == 1){
			type = 1;
		}else if (settings.get(position).itemType == 2){
			type = 2;
		}else if(settings.get(position).itemType == 3){
			type = 3;
		}else if(settings.get(position).itemType == 4){
			type = 4;
		}else if(settings.get(position).itemType == 5){
			type = 5;
		}else if(settings.get(position).itemType == 6){
			type = 6;
		}
		return type;
	}

	@Override
	public int getViewTypeCount(){
		// This must cover every value getItemViewType can return (0 to 6), so the list recycles
		// views only between rows of the same type.
		return 7;
	}
	
	/**
	 * Returns the first max characters plus "..." when the string is longer than max. For example,
	 * a 25-character name with a length of 20 becomes 20 characters plus "...", 23 in all. On
	 * screens 349dp wide or less, max is 10 whatever length is passed.
	 */
	private static String truncate(String strToTruncate , int stringLength){
		int max = stringLength;
		if(AccountManager.instance.screenWidthDp <= 349){
			max = 10;
		}
		if(strToTruncate.length() > max){
			final StringBuilder builder = new StringBuilder();
			
			for(int i=0;i!=max;i++){
				builder.append(strToTruncate.charAt(i));
			}
			strToTruncate = builder.append("...").toString();
		}
		return strToTruncate;
	}
}
