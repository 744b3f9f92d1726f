/*
 * Shows the support menu as a six-row list. Its rows open the tutorial video list, a page in
 * ActivityWebScreens chosen by an integer "type" extra, or an email chooser. onCreate records this
 * screen in preferences, loads typefaces from assets, sets the header title and wires the row
 * click handler. For installer accounts it hides the list and shows the installer's logo, email
 * and phone instead. onResume repaints the visible rows orange, which undoes the pale highlight
 * the click handler paints on a tapped row.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.CustomListAdapter;
import com.pelvilor.utils.AppUtils;

public class ActivitySupportTutorials extends BaseActivity {

	private static final String TAG18 = ActivitySelectFunction.class.getSimpleName();
	private HeaderBar header;
	/**
	 * The labels are read from application resources when the activity object is constructed.
	 * Their order must match positions 0 to 5 in the click switch below, or a row opens the wrong
	 * screen.
	 */
	private final String[] tutorialTitles = new String[] {AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.tutorial_videos),
														  AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.cloud_recording_explained),
														  AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.faq),
														  AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.contact_us),
														  AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.terms),
														  AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.privacy_policy)};
	private Typeface museoSans500;
	private Typeface museoSans300;
	private Typeface museoSans100;
	private ListView tutorialListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The result is read before super.onCreate. When it is true, onCreate returns right after
		// the super call and builds no views.
		boolean isPortraitEnforced = enforcePortraitIfRequired();
		super.onCreate(savedInstanceState);
		if (isPortraitEnforced) return;
		// requestWindowFeature must come before setContentView, so this call has to stay ahead of
		// the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final AccountManager am = AccountManager.instance;
		// Stores 0 under "lastScreen" and commits it at once, so the value is saved before the
		// rest of the screen is built.
		am.prefsEditor.putInt("lastScreen", 0);
		am.prefsEditor.commit();
		// Each typeface is built from a font file under assets/fonts. museoSans300 is the one
		// applied to the installer email and phone lines further down.
		museoSans500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
		museoSans300 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
		museoSans100 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
		setContentView(R.layout.activity_support_tutorials);
		Analytics.logPageView("support_v");
		tutorialListView = (ListView) findViewById(R.id.tutorialList);
		header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		final TextView centerText = header.centerText;

		// Installer accounts get the shorter "support" title because the tutorial list is hidden
		// for them later in this method.
		if (AppUtils.isAccountInstaller()) {
			centerText.setText(R.string.support);
		} else {
			centerText.setText(R.string.support_and_tutorials);
		}
		final CustomListAdapter adapter = new CustomListAdapter(this, tutorialTitles);
		tutorialListView.setAdapter(adapter);
		// the "type" extras are the screen types handled by ActivityWebScreens
		tutorialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Paints the tapped row a light grey whose alpha byte 0x4d (77 of 255, about 30%)
				// keeps it translucent. onResume resets it to orange when the user returns.
				view.setBackgroundColor(Color.parseColor("#4df3f3f3"));
				switch (position) {
				case 0:
					Analytics.logButtonClick("support_tutorial_videos_b");
					startActivity(new Intent(ActivitySupportTutorials.this, ActivityTutorialList.class));
					break;
				// The type values sent here match ActivityWebScreens' constants: 5 is cloud
				// recording, 0 is FAQ, 1 is terms and 18 is privacy policy.
				case 1:
					Analytics.logButtonClick("support_cloud_recording_b");
					startActivity(new Intent(ActivitySupportTutorials.this, ActivityWebScreens.class).putExtra("type", 5));
					break;
				case 2:
					Analytics.logButtonClick("support_faq_b");
					startActivity(new Intent(ActivitySupportTutorials.this, ActivityWebScreens.class).putExtra("type", 0));
					break;
				case 3:
					Analytics.logButtonClick("support_contact_us_b");
					// Builds an ACTION_SENDTO mail intent. The subject carries the signed-in
					// email, and the body adds the device model and Android release. The chooser
					// with an empty title lets the user pick a mail app.
					Intent i = new Intent(Intent.ACTION_SENDTO);
					i.setType("plain/text");
					i.setData(Uri.parse("mailto:support@acme.example"));
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@acme.example" });
					i.putExtra(Intent.EXTRA_SUBJECT, "Feedback from: "  + AccountManager.instance.email);
					i.putExtra(Intent.EXTRA_TEXT, "Username: " + AccountManager.instance.email + "\nAcme Android 6.6.0\nSent from my " + Build.MODEL + " " + "\nAndroid OS: " + Build.VERSION.RELEASE + "\n-----------------------------------------------\n");
					startActivityNoTransition(Intent.createChooser(i, ""));
					break;
				case 4:
					Analytics.logButtonClick("support_terms_b");
					startActivity(new Intent(ActivitySupportTutorials.this, ActivityWebScreens.class).putExtra("type", 1));
					break;
				case 5:

					Analytics.logButtonClick("support_privacy_b");

					startActivity(new Intent(ActivitySupportTutorials.this,
							ActivityWebScreens.class).putExtra(
							"type",
							18));
					break;
				}
			}
		});

		// Installer branch: it turns the background grey, loads the installer's logo and fills the
		// email and phone lines prefixed by the e_ and t_ strings. It then hides the cat image and
		// the list, so only contact details remain.
		if (AppUtils.isAccountInstaller()) {
			final RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
			background.setBackgroundColor(getResources().getColor(R.color.pelvilor_grey_background));
			final ImageView logo = (ImageView) findViewById(R.id.installerLogo);
			final ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
			final String uri = AccountManager.instance.installerLogo;
			// The logo is cached in memory and on disk, with no delay before loading starts.
			final DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			optionsBuilder.delayBeforeLoading(0);
			optionsBuilder.cacheInMemory(true);
			optionsBuilder.cacheOnDisk(true);
			// displayImage loads asynchronously, so the logo view becomes visible right away and
			// the picture fills in when the load completes.
			imageLoader.displayImage(uri, logo, optionsBuilder.build());
			logo.setVisibility(View.VISIBLE);

			final TextView installerEmail = (TextView) findViewById(R.id.installerEmail);
			installerEmail.setText(getString(R.string.e_) + AccountManager.instance.installerEmail);
			installerEmail.setTypeface(museoSans300);
			installerEmail.setVisibility(View.VISIBLE);

			final TextView installerTelephone = (TextView) findViewById(R.id.installerTelephone);
			installerTelephone.setText(getString(R.string.t_) + AccountManager.instance.installerPhone);
			installerTelephone.setTypeface(museoSans300);
			installerTelephone.setVisibility(View.VISIBLE);
			
			((ImageView) findViewById(R.id.cat)).setVisibility(View.GONE);
			tutorialListView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// tutorialListView stays null when onCreate returned early after enforcing portrait, so
		// there is nothing to repaint.
		if (tutorialListView == null) return;
		// getChildAt only returns rows currently attached to the list, so positions without a view
		// give null and are skipped. Each attached row is reset to orange, clearing any tap
		// highlight.
		for (int i = 0; i < tutorialListView.getCount(); i++) {
			final View view = tutorialListView.getChildAt(i);
			if (view != null) {
				tutorialListView.getChildAt(i).setBackgroundColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_orange));
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed runs first, and the analytics event is logged after it.
		Analytics.logButtonClick("support_back_b");
	}

	/**
	 * logOut and devicelist take a View, the signature required of handlers named in a layout's
	 * onClick attribute. logOut clears the session via AppUtils, then opens the welcome screen
	 * without finishing this activity.
	 */
	public void logOut(View view) {
		AppUtils.logOut(this);
		startActivity(new Intent(this, ActivityWelcomeScreen.class));
	}

	public void devicelist(View view) {
		startActivity(new Intent(this, ActivitySelectUser.class));
	}
	
}
