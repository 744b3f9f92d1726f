/*
 * Changes either the account password or the admin password of selected Hikvision cameras,
 * depending on resetMode from the "ResetModeKey" extra. resetPassword checks the three fields,
 * then in mode 0 asks for confirmation and runs ChangePasswordTask, which calls the
 * authenticator's changepassword endpoint and stores the new password when the call succeeds. In
 * mode 1 it walks ActivityIPCameraChangePassword.sharedCameras, logs in to each selected Hikvision
 * camera, matches it against AccountManager.instance.cameras and passes the new password to
 * HikvisionSetup. Each asynchronous outcome adds to successCount or failureCount, and once their
 * sum reaches cameraCount a summary dialog is shown. The ready flag is cleared when a submission
 * starts and restored by markReady, which blocks overlapping submissions.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.manythingrecorder.account.DeviceInstaller;
import com.pelvilor.manythingrecorder.account.timezone.HikvisionSetup;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.KeyStoreCipher;
import com.pelvilor.manythingviewer.Classes.PelvilorHttpClient;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResetPassword extends ActivityPelvilorActivity {
	private static final String logTag = ActivityResetPassword.class.getSimpleName();
	
	private TextView statusText;
	private TextView newPasswordLabel;
	private ProgressBar progressBar;
	/**
	 * Bundle.getInt returns 0 for a missing key, so both a missing extra and a missing key give
	 * mode 0, the account-password path.
	 */
	private int resetMode = 0;	
	EditText currentPasswordField;
	EditText newPasswordField;
	EditText repeatPasswordField;
	/**
	 * Cleared at the start of resetPassword; markReady or the camera completion checks set it back
	 * to true.
	 */
	private boolean ready = true;
	/**
	 * These three counters are reset at the start of each mode-1 run. cameraCount counts the
	 * Hikvision cameras that were started, and each camera's outcome adds one to successCount or
	 * failureCount.
	 */
	private int cameraCount;
	private int successCount;
	private int failureCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean needToRestart;

		needToRestart = enforcePortraitIfRequired();

		super.onCreate(savedInstanceState);

		if (!needToRestart) {
			setContentView(R.layout.activity_reset_password);
			
			Bundle extras = getIntent().getExtras();
			if (extras!=null) {
				resetMode=extras.getInt("ResetModeKey");
			}
			
			Typeface pelvilorFont = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
			
			HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header),this);
			headerBar.setCenterTextVisibility(View.VISIBLE);
			progressBar = (ProgressBar) findViewById(R.id.resetPasswordProgressBar);
			statusText = (TextView) findViewById(R.id.resetPasswordText);
			newPasswordLabel = (TextView) findViewById(R.id.newPasswordText);
			currentPasswordField = (EditText) findViewById(R.id.currentPassword);
			newPasswordField = (EditText) findViewById(R.id.newPassword);
			repeatPasswordField = (EditText) findViewById(R.id.repeatNewPassword);
			
			TextView currentPasswordText = (TextView) findViewById(R.id.currentPasswordText);
			TextView repeatNewPasswordText = (TextView) findViewById(R.id.repeatNewPasswordText);
			
			TextView headerText = headerBar.centerText;
			
			newPasswordLabel.setText(R.string.new_password_);
			currentPasswordText.setText(R.string.old_password_);
			repeatNewPasswordText.setText(R.string.repeat_new_password_);
			headerText.setText(R.string.change_password);
			
			statusText.setTypeface(pelvilorFont);
			newPasswordLabel.setTypeface(pelvilorFont);
			repeatNewPasswordText.setTypeface(pelvilorFont);
			currentPasswordText.setTypeface(pelvilorFont);
			
			// Keeps the keyboard closed when the screen opens, until the user taps a field.
			getWindow().setSoftInputMode(
			        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			// Mode 1 is already the camera flow, so it hides the camera-reset entry point; other
			// modes keep it visible and only style its texts.
			if(resetMode != 1) {
				TextView hintText = (TextView) findViewById(R.id.hint);
				TextView resetCameraPasswordText = (TextView) findViewById(R.id.resetCameraPasswordText);
				TextView hint2Text = (TextView) findViewById(R.id.hint2);
				hintText.setTypeface(pelvilorFont);
				resetCameraPasswordText.setTypeface(pelvilorFont);
				hint2Text.setTypeface(pelvilorFont);
			}
			else {
				RelativeLayout resetCameraPasswordContainer = (RelativeLayout) findViewById(R.id.resetCameraPasswordContainer);
				resetCameraPasswordContainer.setVisibility(View.GONE);
			}
			
			AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.resetPasswordButton));
			AppUtils.applyDefaultButtonColor((RelativeLayout) findViewById(R.id.resetCameraPasswordButton));

		}
	}
	
	/**
	 * Only a connected Wi-Fi network counts here; mobile data or no network shows the
	 * wifi_required dialog instead.
	 */
	public void launchCameraReset(View v) {
		boolean connected=false;
		
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				connected = true;
			}
		}
		
		if (!connected) {
			showDialog(AppUtils.getStringOrEmpty(this, R.string.wifi_required),
					AppUtils.getStringOrEmpty(this, R.string.need_wifi_for_camera_discovery),
					0);
		}
		else {
			// The current account is selected again before ActivityIPCameraChangePassword opens.
			AccountManager.instance.setAccount(AccountManager.instance.getCurrentAccount());
			Intent intent = new Intent(ActivityResetPassword.this, ActivityIPCameraChangePassword.class);
			startActivity(intent);
		}
	}
	
	public void resetPassword(View v) {
		// Ignores taps while an earlier submission is still running.
		if (!ready) {
			return;
		}
		
		ready = false;
		statusText.setText(AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.please_wait));
		final InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentPasswordField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(repeatPasswordField.getWindowToken(), 0);
		
		// Empty fields are reported in the order current, new, repeat; each error restores
		// readiness so the user can try again.
		if(currentPasswordField.getText().toString().isEmpty()){    
			showDialog(getString(R.string.error),getString(R.string.old_password), 10);
			markReady();
		}else if(newPasswordField.getText().toString().isEmpty()){    
			showDialog(getString(R.string.error),getString(R.string.new_password), 10);
			markReady();
		}else if(repeatPasswordField.getText().toString().isEmpty()){    
			showDialog(getString(R.string.error),getString(R.string.repeat_new_password), 10);
			markReady();
		}else if(resetMode== 0) {			
			// Mode 0 compares the typed current password with the one held in AccountManager, then
			// requires the two new entries to match and be at least 8 characters long; for example
			// "abc12345" passes and "abc1234" fails.
			if (currentPasswordField.getText().toString().equals(AccountManager.instance.password)){
				if (newPasswordField.getText().toString().equals(repeatPasswordField.getText().toString())){
					if (newPasswordField.getText().toString().length() >= 8) {	
		                this.showDialogWithListener(
		                		getString(R.string.change_password),
		                		getString(R.string.sure_want_to_continue),
		                		22, new MessageDialog.DismissCallback() {
									public final void onResult(int state) {
										// State 0 starts the change; any other way of closing the
										// dialog only restores readiness.
										if (state == 0) {
											new ChangePasswordTask(newPasswordField.getText().toString()).execute();
										}
										else {
											markReady();
										}
									}
								});
					}else {
						showDialog(getString(R.string.error), getString(R.string.password_8_characters_length), 10);
						markReady();
					}
				}else {
					showDialog(getString(R.string.error), getString(R.string.passwords_do_not_match), 10);
					markReady();
				}
			} else {
    			showDialog(getString(R.string.error), getString(R.string.unknown_user_password), 10);
    			markReady();
    		}
		}else if(resetMode== 1) {
			failureCount = 0;
			successCount = 0;
			cameraCount = 0;
			
			// If sharedCameras is null, the else branch below restores readiness without
			// contacting anything.
			if (ActivityIPCameraChangePassword.sharedCameras != null) {
				for (int j = 0; j < ActivityIPCameraChangePassword.sharedCameras.size(); ++j) {
			    	final DeviceAccount sharedCamera = ActivityIPCameraChangePassword.sharedCameras.get(j);
					if (sharedCamera.isSelected) {
						
						// The fields do not change inside the loop, so a mismatch is caught at the
						// first selected camera, before any camera is contacted.
						if (!newPasswordField.getText().toString().equals(
								repeatPasswordField.getText().toString())) {
							showDialog(getString(R.string.error), getString(R.string.passwords_do_not_match), 10);
							markReady();
							return;
						}
						
						// Only selected cameras whose storagePath equals "HIKVISION", ignoring
						// case, are counted and contacted; other selected cameras are skipped and
						// are not part of cameraCount.
						if ("HIKVISION".equalsIgnoreCase(sharedCamera.storagePath)) {
							cameraCount++;
							// The name is rebuilt before login; it is the name later listed in the
							// failed-camera message.
							sharedCamera.deviceName = HikvisionSetup.buildDeviceName(sharedCamera);
							DeviceAccount.loginAccount(sharedCamera, new DeviceAccount.ResponseHandler() {
								@Override
								public void onResult(JSONObject installResponse) {
									// A null response is a failure, handled by the outer else; a
									// response without "result" is also a failure.
									if (installResponse != null) {
										if (installResponse.has("result")) {
											boolean matched = false;
											for (int i = 0; i < AccountManager.instance.cameras.size(); ++i) {
												Device camera = AccountManager.instance.cameras.get(i);
												
												// The login response is linked to an account camera
												// by comparing camera.info with the shared camera's
												// phoneId.
												if (camera.info.equals(sharedCamera.phoneId)) {
													matched = true;
													// From here on installResponse is the inner "result"
													// object, and the camera fields are filled from it.
													installResponse = installResponse.optJSONObject("result");

													sharedCamera.deviceId = installResponse.optString("uid", null);
													sharedCamera.serial = camera.serial;
													sharedCamera.logger = installResponse.optString("logger");
													sharedCamera.streamName = installResponse.optString("streamname", null);
													sharedCamera.wowzaServer = installResponse.optString("wowza", null);
													sharedCamera.viewerCode = installResponse.optString("authenticator").replace(
															"https://", "");
													sharedCamera.token = installResponse.optString("apiKey");
													// adminPassword gets the typed current password; the
													// new password is passed separately to onMessage
													// below.
													sharedCamera.adminPassword = currentPasswordField.getText().toString();
													
													// If any required value is missing, this camera
													// counts as a failure without calling
													// HikvisionSetup, and the return skips the match
													// check further down.
													if (sharedCamera.deviceId == null || sharedCamera.serial == null ||
															sharedCamera.streamName == null || sharedCamera.wowzaServer == null) {
														failureCount++;
														// Completion is reached when every started camera
														// has reported. For example, with 3 cameras, 2
														// successes and 1 failure gives the partial-success
														// message.
														if (failureCount + successCount == cameraCount) {
															ready = true;
															
															// Only when every camera succeeded: the success
															// dialog clears the fields and opens
															// ActivitySelectFunction when it is dismissed.
															if (successCount == cameraCount) {
																showDialogWithListener(
																		AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.success),
	                									AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_successfully_changed_cameras),
																		10,
																		new MessageDialog.DismissCallback() {
																			public final void onResult(int state) {
																				runOnUiThread(new Runnable() {
																					public final void run() {
																						currentPasswordField.setText("");
																						newPasswordField.setText("");
																						repeatPasswordField.setText("");
																					}
												    						});
																				Intent intent = new Intent(
																						ActivityResetPassword.this,
																						ActivitySelectFunction.class);
																				
																				startActivity(intent);
																			}
            															});
																markReady();
															}
															else {
																String result;
																String failedCameras = "";
																String message;
																
																// onDeviceResult clears isSelected on success, so
																// the cameras still selected are the failed ones,
																// each added after two newlines; when nothing
																// succeeded, the generic error is shown instead.
																if (successCount > 0) {
																	for (int k = 0; k < ActivityIPCameraChangePassword.sharedCameras.size(); ++k) {
																		DeviceAccount pendingCamera = ActivityIPCameraChangePassword.sharedCameras.get(k);
																		if (pendingCamera.isSelected) {
																			failedCameras += "\n\n" + pendingCamera.deviceName;
																		}
																	}
																	
																	result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.partial_success);
					                								message = String.format(
					                										AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_changed_failed_cameras),
					                										successCount, failedCameras);
																}
																else {
																	result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.error);
					                								message = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_could_not_be_changed);
																}																
				                								
				                								showDialog(result, message, 10);
				                								markReady();
															}
														}
														return;
													}
													
													// onResponse counts a failure and onDeviceResult
													// counts a success; both then run the same
													// completion check as the other branches.
													DeviceInstaller.Callback callback = new DeviceInstaller.Callback() {
														@Override
														public void onResponse(JSONObject obj) {
															failureCount++;
															if (failureCount + successCount == cameraCount) {
																ready = true;
																
																if (successCount == cameraCount) {
																	showDialogWithListener(
																			AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.success),
		                									AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_successfully_changed_cameras),
																			10,
																			new MessageDialog.DismissCallback() {
																				public final void onResult(int state) {
																					runOnUiThread(new Runnable() {
																						public final void run() {
																							currentPasswordField.setText("");
																							newPasswordField.setText("");
																							repeatPasswordField.setText("");
																						}
													    						});
																					
																					Intent intent = new Intent(
																							ActivityResetPassword.this,
																							ActivitySelectFunction.class);
																					
																					startActivity(intent);
																				}
	            															});
																	markReady();
																}
																else {
																	String result;
																	String failedCameras = "";
																	String message;
																	
																	if (successCount > 0) {
																		for (int i = 0; i < ActivityIPCameraChangePassword.sharedCameras.size(); ++i) {
																			DeviceAccount camera = ActivityIPCameraChangePassword.sharedCameras.get(i);
																			if (camera.isSelected) {
																				failedCameras += "\n\n" + camera.deviceName;
																			}
																		}
																		
																		result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.partial_success);
						                								message = String.format(
						                										AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_changed_failed_cameras),
						                										successCount, failedCameras);
																	}
																	else {
																		result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.error);
						                								message = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_could_not_be_changed);
																	}																
					                								
					                								showDialog(result, message, 10);
					                								markReady();
																}
															}
														}

														@Override
														public void onDeviceResult(DeviceAccount obj) {
															// Deselecting the camera removes it from the failed
															// list built in the partial-success message.
															obj.isSelected = false;
															successCount++;
															if (failureCount + successCount == cameraCount) {
																ready = true;
																
																if (successCount == cameraCount) {
																	showDialogWithListener(
																			AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.success),
		                									AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_successfully_changed_cameras),
																			10,
																			new MessageDialog.DismissCallback() {
																				public final void onResult(int state) {
																					runOnUiThread(new Runnable() {
																						public final void run() {
																							currentPasswordField.setText("");
																							newPasswordField.setText("");
																							repeatPasswordField.setText("");
																						}
													    						});
																					
																					Intent intent = new Intent(
																							ActivityResetPassword.this,
																							ActivitySelectFunction.class);
																					
																					startActivity(intent);
																				}
	            															});
																	markReady();
																}
																else {
																	String result;
																	String failedCameras = "";
																	String message;
																	
																	if (successCount > 0) {
																		for (int i = 0; i < ActivityIPCameraChangePassword.sharedCameras.size(); ++i) {
																			DeviceAccount camera = ActivityIPCameraChangePassword.sharedCameras.get(i);
																			if (camera.isSelected) {
																				failedCameras += "\n\n" + camera.deviceName;
																			}
																		}
																		
																		result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.partial_success);
						                								message = String.format(
						                										AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_changed_failed_cameras),
						                										successCount, failedCameras);
																	}
																	else {
																		result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.error);
						                								message = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_could_not_be_changed);
																	}																
					                								
					                								showDialog(result, message, 10);
					                								markReady();
																}
															}
														}						
													};
													
													HikvisionSetup hikvisionSetup = new HikvisionSetup(ActivityResetPassword.this,
															sharedCamera, callback);
													// Starts the password change with the new password;
													// the outcome arrives later through the callback.
													hikvisionSetup.onMessage(
															newPasswordField.getText().toString());	
												}
											}
											// When no account camera matches, onResult is called
											// again with null, so the camera is counted once as a
											// failure and the totals can still reach cameraCount.
											if (!matched) {
												onResult(null);
											}
										}
										else {
											failureCount++;
											if (failureCount + successCount == cameraCount) {
												ready = true;
												
												if (successCount == cameraCount) {
													showDialogWithListener(
															AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.success),
	                									AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_successfully_changed_cameras),
															10,
															new MessageDialog.DismissCallback() {
																public final void onResult(int state) {
																	runOnUiThread(new Runnable() {
																		public final void run() {
																			currentPasswordField.setText("");
																			newPasswordField.setText("");
																			repeatPasswordField.setText("");
																		}
												    						});
																	
																	Intent intent = new Intent(
																			ActivityResetPassword.this,
																			ActivitySelectFunction.class);
																	
																	startActivity(intent);
																}
            															});
													markReady();
												}
												else {
													String result;
													String failedCameras = "";
													String message;
													
													if (successCount > 0) {
														for (int i = 0; i < ActivityIPCameraChangePassword.sharedCameras.size(); ++i) {
															DeviceAccount camera = ActivityIPCameraChangePassword.sharedCameras.get(i);
															if (camera.isSelected) {
																failedCameras += "\n\n" + camera.deviceName;
															}
														}
														
														result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.partial_success);
		                								message = String.format(
		                										AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_changed_failed_cameras),
		                										successCount, failedCameras);
													}
													else {
														result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.error);
		                								message = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_could_not_be_changed);
													}																
					                								
			                						showDialog(result, message, 10);
			                						markReady();
			                					}
											}
										}
									}
									else {
										// Null response: the camera counts as a failure through
										// the same completion check.
										failureCount++;
										if (failureCount + successCount == cameraCount) {
											ready = true;
											
											if (successCount == cameraCount) {
												showDialogWithListener(
														AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.success),
                									AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_successfully_changed_cameras),
														10,
														new MessageDialog.DismissCallback() {
															public final void onResult(int state) {
																runOnUiThread(new Runnable() {
																	public final void run() {
																		currentPasswordField.setText("");
																		newPasswordField.setText("");
																		repeatPasswordField.setText("");
																	}
											    						});
																
																Intent intent = new Intent(
																		ActivityResetPassword.this,
																		ActivitySelectFunction.class);
																
																startActivity(intent);
															}
														});
												markReady();
											}
											else {
												String result;
												String failedCameras = "";
												String message;
												
												if (successCount > 0) {
													for (int i = 0; i < ActivityIPCameraChangePassword.sharedCameras.size(); ++i) {
														DeviceAccount camera = ActivityIPCameraChangePassword.sharedCameras.get(i);
														if (camera.isSelected) {
															failedCameras += "\n\n" + camera.deviceName;
														}
													}
													
													result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.partial_success);
	                								message = String.format(
	                										AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_changed_failed_cameras),
	                										successCount, failedCameras);
												}
												else {
													result = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.error);
	                								message = AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.password_could_not_be_changed);
												}																
				                								
		                						showDialog(result, message, 10);
		                						markReady();
		                					}
										}
									}
								}
							});
						}
					}
				}
				// With no Hikvision camera started, no callback will ever arrive, so readiness is
				// restored here.
				if (cameraCount == 0) {
					markReady();
				}
			}
			else {
				markReady();
			}
		}
	}
	
	/**
	 * Runs on the UI thread because it can be called from camera callbacks and background work; it
	 * also puts back the status text that resetPassword replaced with the wait message.
	 */
	private void markReady() {
		runOnUiThread(new Runnable() {
			public final void run() {
				ready = true;
				statusText.setText(AppUtils.getStringOrEmpty(ActivityResetPassword.this, R.string.reset_password));	
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }
	
	public final class ChangePasswordTask extends AsyncTask<Boolean, Void, Boolean> {
		private String newPassword;
		
		public ChangePasswordTask(
				String newPassword						) {
			super();
			this.newPassword = newPassword;
		}

		@Override
		protected final Boolean doInBackground(Boolean[] params) {				
			return changePassword();
		}
		
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// The status text is hidden and the progress bar shown until onPostExecute reverses
			// both and calls markReady.
			statusText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected final void onPostExecute(Boolean latest) {
			// The Boolean result is not used; changePassword returns null on every path.
			super.onPostExecute(latest);
			
			statusText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			markReady();
		}
		
		private Boolean changePassword() {
			// The current password comes from AccountManager, which mode 0 has already matched
			// against the typed field. Each value is URL-encoded, so "a b" is sent as "a%20b".
			String target = AccountManager.instance.authenticatorUrl + "/changepassword?email=" + Uri.encode(AccountManager.instance.email) +"&password=" + Uri.encode(AccountManager.instance.password)+"&newpass="+Uri.encode(newPassword);
			String response = PelvilorHttpClient.getBody(target, "GET", new String());					
			try { 
				 JSONObject jsonObject = new JSONObject(response);
				 
				// An "err" key shows the server's text and clears the fields. A "result" key
				// updates the stored password and closes the screen once the dialog is dismissed.
				// A reply with neither key shows nothing.
				if (jsonObject.has("err")) {
					showDialog(getString(R.string.error), jsonObject.getString("err"),4);
					runOnUiThread(new Runnable() {
						public final void run() {
							currentPasswordField.setText("");
							newPasswordField.setText("");
							repeatPasswordField.setText("");
						}
    				});
				}
				else if (jsonObject.has("result")) {
					AccountManager.instance.password = newPassword;
					// Updates the in-memory password first, so the later changes in this session
					// use the new value, then saves it encrypted under "password".
					KeyStoreCipher.putEncryptedString(ActivityResetPassword.this, AccountManager.instance.password, "password", AccountManager.instance.prefsEditor);
					showDialogWithListener(
							getString(R.string.success),
                    		getString(R.string.password_changed_successfully),
							10, new MessageDialog.DismissCallback() {
								public final void onResult(int state) {
									runOnUiThread(new Runnable() {
										public final void run() {
											currentPasswordField.setText("");
											newPasswordField.setText("");
											repeatPasswordField.setText("");
										}
				    						});
									
									finish();
								}
						});
				}
			} catch (JSONException e) {
				 showDialog(getString(R.string.error), getString(R.string.password_could_not_be_changed), 10);
				 runOnUiThread(new Runnable() {
						public final void run() {
							currentPasswordField.setText("");
							newPasswordField.setText("");
							repeatPasswordField.setText("");
						}
				 });
				 e.printStackTrace();
			}
			return null;
		}
	}
}
