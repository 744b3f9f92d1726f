/*
 * Builds the account-and-support screen from the shared AccountManager.instance state: the
 * username, the recording length, the camera allowance, a plan summary, installer contact details
 * and logo, and, when one applies, a line saying when the plan changes. All the work happens once,
 * in onCreate. getCloudRecordingLabel turns the account's maxAge into a short or long label.
 * showChangeDate takes a yyyy-MM-dd string, adds a day suffix and appends the result to the gray
 * header. The month and year formatters it reads are fields that onCreate sets before calling it.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ActivityAccount extends ActivityPelvilorActivity
{
	private static final String TAG4 = ActivityAccount.class.getSimpleName();
	private TextView planText;
	private TextView accountNameText;
	private TextView cloudText;
	private TextView camerasText;
	private TextView resetPasswordText;
	private SimpleDateFormat monthFormat;
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat yearFormat;
	private String provider;
	private RelativeLayout resetPasswordButton;
	private TextView cloudRecordingOptionsText;
	private Typeface typefaceMedium;
	private Typeface typefaceLight;
	private Typeface typefaceThin;
	private TextView titleText;
	private LinearLayout grayHeader;
	private LinearLayout grayHeaderContainer;

	private ImageView installerLogo;
	private TextView installerNameText;
	private TextView installerEmailText;
	private TextView installerTelephoneText;
	private TextView changeDateText;
	/**
	 * Guards grayHeader so that changeDateText is added as a child at most once, even if
	 * showChangeDate runs again.
	 */
	private boolean changeDateShown = false;
	/**
	 * Holds maxDevices as read in onCreate; because it is static, every instance of this activity
	 * shares it.
	 */
	private static int cameraCount;
	/**
	 * Indexed directly by day of month 1 to 31, with index 0 unused. Days 1, 21 and 31 get st, 2
	 * and 22 get nd, 3 and 23 get rd, and every other day, including 11 to 13, gets th. It must
	 * keep 32 entries or day 31 indexes past the end.
	 */
	private static String[] daySuffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
			"th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// enforcePortraitIfRequired runs before super.onCreate; when it returns true, the activity
		// sets no layout and skips all the setup below.
		boolean isPortrait = enforcePortraitIfRequired();
		super.onCreate(savedInstanceState);

		if(!isPortrait)
		{
			setContentView(R.layout.activity_account);

			typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
			typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
			typefaceThin = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");

			HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
			header.setCenterTextVisibility(View.VISIBLE);
			titleText = header.centerText;
			titleText.setText(R.string.account_and_support);

			grayHeader = (LinearLayout)findViewById(R.id.grayHeader);
			grayHeaderContainer = (LinearLayout)findViewById(R.id.grayHeaderContainer);


			planText = (TextView) findViewById(R.id.textPlan);
			planText.setTypeface(typefaceThin);

			accountNameText = (TextView) findViewById(R.id.accountName);
			// AccountManager.instance and its accountStatus must be non-null by this point,
			// because these lines run outside the try blocks further down.
			accountNameText.setText(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.username_) + " " + AccountManager.instance.email);
			accountNameText.setTypeface(typefaceLight);

			cloudText = (TextView) findViewById(R.id.cloudText);
			// false picks the short label; for example, a maxAge of 86,400,000 ms gives 24 hours
			// in the value_hours form.
			cloudText.setText(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_) +" " + getCloudRecordingLabel(false));
			cloudText.setTypeface(typefaceLight);

			camerasText = (TextView) findViewById(R.id.camerasText);
			camerasText.setText(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cameras_) + " " + AccountManager.instance.accountStatus.maxDevices);
			camerasText.setTypeface(typefaceLight);

			resetPasswordButton = (RelativeLayout) findViewById(R.id.resetPasswordButton);
			AppUtils.applyDefaultButtonColor(resetPasswordButton);

			resetPasswordText = (TextView) findViewById(R.id.resetPasswordText);
			resetPasswordText.setTypeface(typefaceMedium);

			cloudRecordingOptionsText = (TextView) findViewById(R.id.cloudRecordingOptionsText);
			cloudRecordingOptionsText.setText(R.string.change_plan_contact_installer);
			cloudRecordingOptionsText.setTypeface(typefaceLight);

			installerLogo = (ImageView) findViewById(R.id.installerLogo);
			ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
			String logoUrl = AccountManager.instance.installerLogo;
			ImageView logoView = installerLogo;
			DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
			options.delayBeforeLoading(0);
			options.cacheInMemory(true);
			options.cacheOnDisk(true);
			// Loads the installer logo with no start delay, caching it both in memory and on disk.
			imageLoader.displayImage(logoUrl, logoView, options.build());

			// Each installer field hides its view when the value is null, and INVISIBLE keeps the
			// view's space. An empty or "null" string still shows the view, with valueOrDefault
			// supplying either an empty name or the not-available text.
			if(AccountManager.instance.installerName != null)
			{
				installerNameText = (TextView)findViewById(R.id.installerName);
				installerNameText.setText( valueOrDefault(AccountManager.instance.installerName, ""));
				installerNameText.setTypeface(typefaceLight);
			}
			else
			{
				View view = findViewById(R.id.installerName);
				view.setVisibility(View.INVISIBLE);
			}
			if(AccountManager.instance.installerEmail != null)
			{
				installerEmailText = (TextView)findViewById(R.id.installerEmail);
				installerEmailText.setText(getString(R.string.e_) + " " + valueOrDefault(AccountManager.instance.installerEmail, getString(R.string.activity_account_data_not_available)));
				installerEmailText.setTypeface(typefaceLight);
			}
			else
			{
				View view = findViewById(R.id.installerEmail);
				view.setVisibility(View.INVISIBLE);
			}

			if(AccountManager.instance.installerPhone != null)
			{
				installerTelephoneText = (TextView)findViewById(R.id.installerTelephone);
				installerTelephoneText.setText(getString(R.string.t_) + " " + valueOrDefault(AccountManager.instance.installerPhone, getString(R.string.activity_account_data_not_available)));
				installerTelephoneText.setTypeface(typefaceLight);
			}
			else
			{
				View view = findViewById(R.id.installerTelephone);
				view.setVisibility(View.INVISIBLE);
			}

			// Built in code rather than taken from the layout; it joins grayHeader only if
			// showChangeDate gets a date it can parse.
			changeDateText = new TextView(this);
			try
			{
				// Assigns the static cameraCount and picks the plan wording. A count of 1 strips
				// ", %s" from the one-camera string, and 0 means unlimited cameras. Any other
				// count, say 4, replaces %1$ld with 4 and strips ", %2$s". Each case then appends
				// the long cloud label.
				if((cameraCount = AccountManager.instance.accountStatus.maxDevices) == 1)
					planText.setText((AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string._1_camera_value)).replace(", %s", "") + ", " + getCloudRecordingLabel(true));
				else if(cameraCount == 0)
				{
					titleText.setText(AppUtils.getStringOrEmpty(this, R.string.account_and_support));
					planText.setText(AppUtils.getStringOrEmpty(this, R.string.unlimited_cameras) + ", " + getCloudRecordingLabel(true));
				}
				else
					planText.setText((AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_cameras_value)).replace("%1$ld", Integer.toString(cameraCount)).replace(", %2$s", "") + ", " + getCloudRecordingLabel(true));

				// This inner try stops a failure in the change-date steps from reaching the outer
				// catch, so the plan text set above is kept.
				try
				{

					changeDateText.setTypeface(typefaceThin);
					// Reuses planText's layout params so that the new line sits in grayHeader the
					// same way as the plan text.
					changeDateText.setLayoutParams(planText.getLayoutParams());
					changeDateText.setTextColor(Color.WHITE);

					double screenDiagonalInches = AccountManager.instance.screenDiagonalInches;

					// Screens larger than 6.0 inches get text size 23 and 27 px of top padding;
					// all others get 17 and 18.
					if(screenDiagonalInches > 6.0)
					{
						changeDateText.setTextSize(23);
						changeDateText.setPadding(0, 27, 0, 0);
					}
					else{
						changeDateText.setTextSize(17);
						changeDateText.setPadding(0, 18, 0, 0);
					}

					TimeZone tz = TimeZone.getDefault();
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM dd yyyy");

					sdf1.setTimeZone(tz);
					// These formatters use the default time zone, and showChangeDate reads the
					// month and year ones, so they must be set before it is called.
					dayFormat = new SimpleDateFormat("d");
					dayFormat.setTimeZone(tz);
					monthFormat = new SimpleDateFormat("MMMM");
					monthFormat.setTimeZone(tz);
					yearFormat = new SimpleDateFormat("yyyy");
					yearFormat.setTimeZone(tz);

					provider = AccountManager.instance.accountStatus.provider;
					// boostExpires is treated as epoch milliseconds; for providers other than
					// PayPal, 0 means there is no change date to show.
					long changeDateMillis = AccountManager.instance.accountStatus.boostExpires;

					new StringBuilder("Provider = ").append(provider);

					if(provider == null || !provider.isEmpty() || !provider.equals(null))
					{
						if("paypal".equals(provider))
						{
							// PayPal plans show a date only when the current and next account levels
							// differ, using the part of accountChangeDate before "T" in yyyy-MM-dd form.
							if(AccountManager.instance.accountStatus.accountLevel != AccountManager.instance.accountStatus.nextAccountLevel)
							{
								// When the value contains no "T", split returns the whole string
								// as after_T[0].
								String[] after_T = AccountManager.instance.accountStatus.accountChangeDate.split("T");
								new StringBuilder("Paypal Change Date = ").append(after_T[0]);
								showChangeDate(after_T[0], sdf1);
							}
						}
						else
						{
							if(changeDateMillis != 0)
							{
								Date changeDate = new Date(changeDateMillis);
								SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
								sd.setTimeZone(TimeZone.getDefault());
								// The millisecond time is formatted to yyyy-MM-dd and then parsed
								// back with the same sdf1, so showChangeDate gets the same string
								// form as on the PayPal path.
								showChangeDate(sdf1.format(changeDate), sdf1);
							}
						}
					}
				}
				catch(Exception e)
				{
					new StringBuilder("Change date was null : ").append(e);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns defaultValue for null, for the empty string and for the literal text "null";
	 * otherwise returns value unchanged.
	 */
	private static String valueOrDefault(String value, String defaultValue)
	{
		if(value == null || value.isEmpty() || value.equals("null"))
			return defaultValue;
		else
			return value;
	}

	/**
	 * Opens ActivityResetPassword on top of this screen; the View argument is not used.
	 */
	public void openResetPasswordScreen(View view)
	{
		Intent intent = new Intent(this, ActivityResetPassword.class);
		this.startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// To show date with suffixes, selected month and year
	private void showChangeDate(String date, SimpleDateFormat sdf)
	{
		Date dt;
		try
		{
			// Returns without showing anything for null, empty or "null" input. A string that sdf
			// cannot parse leaves dt null, which also shows nothing.
			if (date == null || date.isEmpty() || date.equals("null"))
			{
				return;
			}
			dt = sdf.parse(date);
		}
		catch (ParseException e)
		{
			e.getMessage();
			dt = null;
		}

		if(dt != null)
		{
			SimpleDateFormat sdfd = new SimpleDateFormat("d");
			String dayE = sdfd.format(dt);
			// The day is parsed back to an int to index daySuffixes, so day 22 becomes 22nd. It is
			// then placed between the month name and the year, with the changing_on prefix in
			// front.
			int dayI = Integer.parseInt(dayE);
			String dayFinal = dayI + daySuffixes[dayI];

			String tescWithSuffix = monthFormat.format(dt) + " " + dayFinal + " " + yearFormat.format(dt);

			String prefix = AppUtils.getStringOrEmpty(this, R.string.changing_on);
			changeDateText.setText(prefix + " " + tescWithSuffix);

			// Later calls only replace the text; the view itself is added once.
			if(!changeDateShown)
			{
				changeDateShown = true;
				grayHeader.addView(changeDateText);
			}
		}
	}


	/**
	 * Converts maxAge from milliseconds to whole hours and days by integer division, so 100 hours
	 * gives 4 days. In both modes, up to 4 hours returns live streaming and under 48 hours returns
	 * an hour count. addCloudRecording chooses the recording wording instead of the bare
	 * value_hours or value_days form. At 48 hours or more, the day count comes from maxAge, not
	 * from a trial's days left.
	 */
	private static String getCloudRecordingLabel(boolean addCloudRecording)
	{
		long hours = (AccountManager.instance.accountStatus.maxAge / 1000 / 60 / 60);
		long days = hours / 24;

		if(addCloudRecording)
		{
			if (hours <= 4)
				return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.live_streaming);
			else if (hours < 48)
				return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_hours_recording).replace("%llu", Long.toString(hours));
			else
			{
				// A trial with no whole days left before its boost expires (86,400,000 ms per day)
				// shows the generic cloud recording label.
				if(AccountManager.instance.accountStatus.type.equals("trial"))
				{
					// An expiry that has already passed gives a negative value, which counts as no
					// days left.
					long daysLeft = (AccountManager.instance.accountStatus.boostExpires - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
					if(daysLeft <= 0)
						return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_recording);
					else
						return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_days_cloud_recording).replace("%llu", Long.toString(days));
				}
				else
					return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_days_cloud_recording).replace("%llu", Long.toString(days));
			}
		}
		else
		{
			if (hours <= 4)
				return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.live_streaming);
			else if (hours < 48)
				return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_hours).replace("%d", Long.toString(hours));
			else
				return AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.value_days).replace("%d", Long.toString(days));
		}
	}


	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected synchronized void onDestroy()
	{
		super.onDestroy();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
}
