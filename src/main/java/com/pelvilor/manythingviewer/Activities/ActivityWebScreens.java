/*
 * Shows one web page in a WebView, chosen by the integer "type" extra, and sets the matching
 * header title. The TYPE constants are the values callers put in that extra. onCreate configures
 * the WebView and a client that closes the loading dialog when a page finishes or fails, and may
 * show that dialog first. It then loads the chosen address and remembers the type in currentType.
 * onBackPressed walks back through the WebView history while there is any, logging an analytics
 * event for six of the types, and closes the activity only when no history remains.
 */
package com.pelvilor.manythingviewer.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityWebScreens extends BaseActivity {

	private static final String TAG21 = ActivityWebScreens.class.getSimpleName();
	/**
	 * Values 0 to 28 must match what callers send; for example, the support screen sends 0, 1, 5
	 * and 18. Being final fields with constant initializers, they qualify as switch case labels.
	 */
	private final int TYPE_FAQ = 0;
	private final int TYPE_TERMS = 1;
	private final int TYPE_FORGOT_PASSWORD = 2;
	private final int TYPE_PRICING = 3;
	private final int TYPE_STILLS_BETA_NEWS = 4;
	private final int TYPE_CLOUD_RECORDING = 5;
	private final int TYPE_ACCESSORIES = 6;
	private final int TYPE_IFTTT = 7;
	private final int TYPE_PLANS = 8;
	private final int TYPE_UPGRADE = 9;
	private final int TYPE_FRANCHISE = 10;
	private final int TYPE_TELL_INSTALLER = 11;
	private final int TYPE_TERMS_DISTRIBUTOR = 12;
	private final int TYPE_MODELS =13;
	private final int TYPE_TERMS_CCTV = 14;
	private final int TYPE_FORGOT_PASSWORD_CCTV = 15;
	private final int TYPE_TERMS_PRO = 16;
	private final int TYPE_TERMS_PRO_MANAGER = 17;
	private final int TYPE_PRIVACY_POLICY = 18;
	private final int TYPE_PRIVACY_POLICY_DISTRIBUTOR = 19;
	private final int TYPE_PRIVACY_POLICY_CCTV = 20;
	private final int TYPE_PRIVACY_POLICY_PRO = 21;
	private final int TYPE_PRIVACY_POLICY_PRO_MANAGER = 22;
	private final int TYPE_TERMS_RESELLER = 23;
	private final int TYPE_TERMS_SECURITY_PARTNER = 24;
	private final int TYPE_PRIVACY_POLICY_RESELLER = 25;
	private final int TYPE_PRIVACY_POLICY_SECURITY_PARTNER = 26;
	private final int TYPE_TERMS_INTEGRATOR = 27;
	private final int TYPE_PRIVACY_POLICY_INTEGRATOR = 28;
	
	private WebView webView;
	/**
	 * Assigned only inside the type switch. It keeps its default 0, which equals TYPE_FAQ, when
	 * extras are absent or the type matches no case, so the back handler then logs the FAQ event.
	 */
	private int currentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_screens);
		final Bundle extras = getIntent().getExtras();
		final HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		final TextView centerText = header.centerText;
		webView = (WebView) findViewById(R.id.webView);
		// Pages may run scripts and use DOM storage, and pinch zoom is allowed with the built-in
		// zoom controls.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public final void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Shows the WebView's error description as a short toast, then closes the dialog
				// so a failed load does not leave the spinner up.
				Toast.makeText(ActivityWebScreens.this, description, Toast.LENGTH_SHORT).show();
				dismissDialog();
			}

			@Override
			public final void onPageFinished(WebView view, String url) {
				// Runs for every finished page, including later in-page navigations, so the dialog
				// is closed on the first load either way.
				dismissDialog();
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

		});
		// AccountManager.instance.enabled works as a one-shot switch here. When it is false, the
		// loading dialog is shown and the flag is set to true, so later opens skip the dialog
		// while it stays true.
		if (!AccountManager.instance.enabled) {
			showDialog("","",3);
			AccountManager.instance.enabled = true;
		}
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so a bundle without "type" loads the FAQ
			// page. A value matching no case loads nothing and leaves the title unset.
			switch (extras.getInt("type")) {
			case TYPE_FAQ:
				centerText.setText(R.string.faq);
				webView.loadUrl("https://www.acme.example/faqs.html?app=true");
				currentType = TYPE_FAQ;
				break;
			// Terms, password reset, privacy policy and their partner variants take their address
			// from string resources. The other pages use fixed addresses written in this switch.
			case TYPE_TERMS:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url));
				currentType = TYPE_TERMS;
				break;
			case TYPE_FORGOT_PASSWORD:
				centerText.setText(R.string.forgotten_your_password);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.forgot_password_url));
				currentType = TYPE_FORGOT_PASSWORD;
				break;
			case TYPE_PRICING:
				centerText.setText(R.string.activity_web_screens_pricing_title);
				webView.loadUrl("https://www.acme.example/android-pricing.html");
				currentType = TYPE_PRICING;
				break;
			case TYPE_STILLS_BETA_NEWS:
				centerText.setText(R.string.activity_web_screens_stills_beta_title);
				webView.loadUrl("https://www.acme.example/android-app-news.html");
				currentType = TYPE_STILLS_BETA_NEWS;
				break;
			case TYPE_CLOUD_RECORDING:
				centerText.setText(R.string.cloud_recording);
				webView.loadUrl("https://acme.example/cloud-recording.html?app=true");
				currentType = TYPE_CLOUD_RECORDING;
				break;
			case TYPE_ACCESSORIES:
				centerText.setText(R.string.accessories);
				webView.loadUrl("https://acme.example/accessories.html?app=true");
				currentType = TYPE_ACCESSORIES;
				break;
			case TYPE_IFTTT:
				centerText.setText(R.string.ifttt);
				webView.loadUrl("https://acme.example/ifttt.html?app=true");
				currentType = TYPE_IFTTT;
				break;
			case TYPE_PLANS:
				centerText.setText(R.string.activity_web_screens_plans_title);
				webView.loadUrl("https://acme.example/android-pricing.html");
				currentType = TYPE_PLANS;
				break;
			case TYPE_UPGRADE:
				centerText.setText(R.string.activity_web_screens_upgrade_title);
				webView.loadUrl("https://acme.example/pelvilor4.html");
				currentType = TYPE_UPGRADE;
				break;
			// Franchise, tell-an-installer and models share the same styling: a blank title and a
			// dark grey header. On API 21 and above (SDK_INT > 20), the translucent status flag is
			// cleared and system bar drawing is enabled, which setStatusBarColor needs before it
			// has any effect.
			case TYPE_FRANCHISE:
				centerText.setText(null);
				header.setHeaderColor(getResources().getColor(R.color.pelvilor_dark_grey));
				if (android.os.Build.VERSION.SDK_INT > 20) {
					final Window window = getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
				}
				webView.loadUrl("https://acme.example/franchise.html");
				currentType = TYPE_FRANCHISE;
				break;
			case TYPE_TELL_INSTALLER:
				centerText.setText(null);
				// Same dark header and status bar treatment as the franchise case.
				header.setHeaderColor(getResources().getColor(R.color.pelvilor_dark_grey));
				if (android.os.Build.VERSION.SDK_INT > 20) {
					final Window window = getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
				}
				webView.loadUrl("https://acme.example/tell-an-installer.html?app=true");
				currentType = TYPE_TELL_INSTALLER;
				break;
			case TYPE_TERMS_DISTRIBUTOR:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_epcom));
				currentType = TYPE_TERMS_DISTRIBUTOR;
				break;
			case TYPE_MODELS:
				centerText.setText(null);
				// Same dark header and status bar treatment as the franchise case.
				header.setHeaderColor(getResources().getColor(R.color.pelvilor_dark_grey));
				if (android.os.Build.VERSION.SDK_INT > 20) {
					final Window window = getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(PelvilorApplication.getAppContext().getResources().getColor(R.color.pelvilor_dark_grey));
				}
				webView.loadUrl("https://www.acme.example/models.html");
				currentType = TYPE_MODELS;
				break;
			case TYPE_TERMS_CCTV:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_cctv));
				currentType = TYPE_TERMS_CCTV;
				break;
			case TYPE_FORGOT_PASSWORD_CCTV:				
				centerText.setText(R.string.forgotten_your_password);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.forgot_password_url_cctv));
				currentType = TYPE_FORGOT_PASSWORD_CCTV;
				break;
			case TYPE_TERMS_PRO:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_pro));
				currentType = TYPE_TERMS_CCTV;
				break;
			case TYPE_TERMS_PRO_MANAGER:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_pro_manager));
				currentType = TYPE_TERMS_CCTV;
				break;
			// Type 18 is the value the support screen's privacy policy row sends.
			case TYPE_PRIVACY_POLICY:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url));
				currentType = TYPE_PRIVACY_POLICY;
				break;
			case TYPE_PRIVACY_POLICY_DISTRIBUTOR:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_epcom));
				currentType = TYPE_PRIVACY_POLICY_DISTRIBUTOR;
				break;
			case TYPE_PRIVACY_POLICY_CCTV:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_cctv));
				currentType = TYPE_PRIVACY_POLICY_CCTV;
				break;
			case TYPE_PRIVACY_POLICY_PRO:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_pro));
				currentType = TYPE_PRIVACY_POLICY_PRO;
				break;
			case TYPE_PRIVACY_POLICY_PRO_MANAGER:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_pro_manager));
				currentType = TYPE_PRIVACY_POLICY_PRO_MANAGER;
				break;
			case TYPE_TERMS_RESELLER:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_lincoln));
				currentType = TYPE_TERMS_RESELLER;
				break;
			case TYPE_TERMS_SECURITY_PARTNER:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_sitesec));
				currentType = TYPE_TERMS_SECURITY_PARTNER;
				break;
			case TYPE_PRIVACY_POLICY_RESELLER:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_lincoln));
				currentType = TYPE_PRIVACY_POLICY_RESELLER;
				break;
			case TYPE_PRIVACY_POLICY_SECURITY_PARTNER:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_sitesec));
				currentType = TYPE_PRIVACY_POLICY_SECURITY_PARTNER;
				break;
			case TYPE_TERMS_INTEGRATOR:
				centerText.setText(R.string.terms);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.terms_url_ssi));
				currentType = TYPE_TERMS_INTEGRATOR;
				break;
			case TYPE_PRIVACY_POLICY_INTEGRATOR:
				centerText.setText(R.string.privacy_policy);
				webView.loadUrl(AppUtils.getStringOrEmpty(this, R.string.privacy_policy_url_ssi));
				currentType = TYPE_PRIVACY_POLICY_INTEGRATOR;
				break;
			}
			// Set whenever a bundle was present, including when the type matched no case.
			BaseActivity.skipNextStop = true;
		}
	}

	@Override
	public void onBackPressed() {
		// canGoBack is true only after a navigation inside the WebView. A back press on the first
		// page therefore closes the activity, while on later pages it steps back one page.
		if (webView.canGoBack()) {
			// Only FAQ, terms, forgot password, cloud recording, accessories and the type 7 page
			// log an event; all other types go back without logging.
			switch (currentType) {
			case TYPE_FAQ:
				Analytics.logButtonClick("faq_back_b");
				break;
			case TYPE_TERMS:
				Analytics.logButtonClick("terms_back_b");
				break;
			case TYPE_FORGOT_PASSWORD:
				Analytics.logButtonClick("forgot_password_back_b");
				break;
			case TYPE_CLOUD_RECORDING:
				Analytics.logButtonClick("cloud_recording_back_b");
				break;
			case TYPE_ACCESSORIES:
				Analytics.logButtonClick("accessories_back_b");
				break;
			case TYPE_IFTTT:
				Analytics.logButtonClick("ifttt_back_b");
				break;
			}
			webView.goBack();
		} else {
			super.onBackPressed();
			// overridePendingTransition must run right after the activity finishes; it makes the
			// exit slide in from the left and out to the right.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

}
