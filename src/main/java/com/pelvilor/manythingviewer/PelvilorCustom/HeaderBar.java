/*
 * Builds a top bar by inflating a layout, finding its back, right, center, text and event views,
 * styling them with asset fonts and theme colours, and attaching it to a parent layout when one is
 * given. The same object handles touches on the two button holders. While a holder is pressed, its
 * image and text are dimmed. On release, the back holder calls the activity's back handling and
 * the right holder calls the registered listener. Callers adjust the bar afterwards through the
 * setters, most of which skip any view the layout does not contain.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

/**
 * Registered as the touch listener on both holders, so a single onTouch serves both by switching
 * on the touched view's id.
 */
public final class HeaderBar implements View.OnTouchListener {

	private RelativeLayout root;
	public EditText centerText;
	public LinearLayout backButtonHolder;
	public LinearLayout rightButtonHolder;
	public TextView leftText;
	public TextView rightText;
	public ImageView leftImage;
	public ImageView rightImage;
	private LinearLayout eventButtonHolder;
	private ImageView eventImage;
	private TextView eventText;
	private Activity activity;

	/**
	 * Callback for a completed tap on the right holder; the back holder needs none because its
	 * release goes straight to the activity.
	 */
	public interface HeaderClickListener {
		void onRightClick();
	}

	/**
	 * Optional; when null, releasing the right holder only restores its appearance.
	 */
	public HeaderClickListener listener;

	public HeaderBar(RelativeLayout parent, Activity _activity) {

		activity = _activity;
		// Inflated without a parent so the bar can be built even when none is given; it is
		// attached below only if one is.
		root = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.pelvilor_header, null);
		backButtonHolder = (LinearLayout) root.findViewById(R.id.backButtonHolder);
		rightButtonHolder = (LinearLayout) root.findViewById(R.id.rightButtonHolder);
		rightImage = (ImageView) root.findViewById(R.id.rightSideImageView);
		leftImage = (ImageView) root.findViewById(R.id.leftSideImageView);
		centerText = (EditText) root.findViewById(R.id.centerText);
		leftText = (TextView) root.findViewById(R.id.leftSideViewText);
		rightText = (TextView) root.findViewById(R.id.rightSideViewText);
		eventButtonHolder = (LinearLayout) root.findViewById(R.id.eventButtonHolder);
		eventImage = (ImageView) root.findViewById(R.id.eventImageView);
		eventText = (TextView) root.findViewById(R.id.eventText);

		// Holders missing from the layout get no listener, so onTouch never sees their ids.
		if (backButtonHolder != null)
			backButtonHolder.setOnTouchListener(this);
		if (rightButtonHolder != null)
			rightButtonHolder.setOnTouchListener(this);

		// Set fonts
		Typeface tf100 = Typeface.createFromAsset(activity.getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
		// The lighter weight goes on the left, right and event texts, the heavier one on the
		// center text.
		Typeface tf300 = Typeface.createFromAsset(activity.getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");

		centerText.setTypeface(tf300);
		leftText.setTypeface(tf100);
		if (rightText != null)
			rightText.setTypeface(tf100);
		if (eventText != null)
			eventText.setTypeface(tf100);

		// Right image, center text and event holder start hidden; callers reveal them through the
		// setters or the public fields.
		setRightImageVisibility(View.GONE);
		setCenterTextVisibility(View.GONE);
		if (eventButtonHolder != null)
			eventButtonHolder.setVisibility(View.GONE);

		if (parent != null) {
			parent.addView(root);
			// The default colour is applied only when attached, so a detached bar keeps the
			// layout's own background unless setHeaderColor is called.
			root.setBackgroundColor(_activity.getResources().getColor(R.color.pelvilor_orange));
		}

		// If this is an account installer, change theme to their colours
		if (AppUtils.isAccountInstaller()) {
			// Both calls run in order, so the bar ends with the account's nav colour;
			// Color.parseColor throws IllegalArgumentException if that string is not a colour it
			// recognises.
			setHeaderColor(_activity.getResources().getColor(R.color.pelvilor_dark_grey));
			setHeaderColor(Color.parseColor(AccountManager.instance.navColour));
			if (eventImage != null)
				eventImage.setImageResource(R.drawable.manythingman_white);
		}
	}

	public final void setHeaderColor(int color) {
		root.setBackgroundColor(color);
	}

	public final void showHomeIcon(){
		if (leftImage != null)
			leftImage.setImageResource(R.drawable.home_icon);
	}

	public final void setLeftVisibility(int visibility) {
		if (leftImage != null)
			leftImage.setVisibility(visibility);
	}

	public final void resizeLeftImage() {
		if (leftImage != null) {
			// 40 dp is converted to pixels with the display density, so at density 2.0 each side
			// becomes 80 px; requestLayout makes the new size take effect.
			leftImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PelvilorApplication.getAppContext().getResources().getDisplayMetrics());
			leftImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PelvilorApplication.getAppContext().getResources().getDisplayMetrics());
			leftImage.requestLayout();
		}
	}

	public final void setLeftMargins() {
		if (leftImage != null) {
			// The cast requires the image's layout parameters to be LinearLayout ones and throws
			// ClassCastException otherwise.
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftImage.getLayoutParams();
			// Left margin of 15 dp and 0 dp on the other three sides; at density 3.0 that is 45 px
			// on the left.
			layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, PelvilorApplication.getAppContext().getResources().getDisplayMetrics()),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, PelvilorApplication.getAppContext().getResources().getDisplayMetrics()),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, PelvilorApplication.getAppContext().getResources().getDisplayMetrics()),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, PelvilorApplication.getAppContext().getResources().getDisplayMetrics()));
			leftImage.setLayoutParams(layoutParams);
		}
	}

	public final void setRightImage(int resource) {
		if (rightImage != null)
			rightImage.setImageResource(resource);
	}

	public final void setCenterTextVisibility(int visibility) {
		if (centerText != null)
			centerText.setVisibility(visibility);
	}

	public final void setRightImageVisibility(int visibility) {
		if (rightImage != null)
			rightImage.setVisibility(visibility);
	}

	public final void setRightTextVisibility(int visibility) {
		if (rightText != null)
			rightText.setVisibility(visibility);
	}

	public final void hideLeftText() {
		if (leftText != null)
			leftText.setVisibility(View.GONE);
	}

	public final void setLeftText(String string) {
		if (leftText != null)
			leftText.setText(string);
	}

	public final void setRightText(String string) {
		if (rightText != null)
			rightText.setText(string);
	}

	/**
	 * All four flags change together, so the center text can be typed into and can take focus only
	 * while enabled.
	 */
	public final void setCenterTextEnabled(boolean enabled) {
		centerText.setEnabled(enabled);
		centerText.setFocusable(enabled);
		centerText.setClickable(enabled);
		centerText.setFocusableInTouchMode(enabled);
		if (enabled) {
			// On enabling, the cursor moves to the end of the current text and focus is requested,
			// so typing continues after the existing text.
			centerText.setSelection(centerText.getText().length());
			centerText.requestFocus();
		}
	}

	@Override
	public final boolean onTouch(View v, MotionEvent motionEvent) {

		// Returning true for every event consumes the gesture, which keeps the follow-up events
		// after ACTION_DOWN, including ACTION_UP, coming to this listener.
		switch (v.getId()) {
			case R.id.backButtonHolder:
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Pressing dims image and text to alpha 100 of 255. UP and CANCEL both
						// restore full white, but only UP triggers the action.
						leftImage.setImageAlpha(100);
						leftText.setTextColor(Color.argb(100, 255, 255, 255));
						break;
					case MotionEvent.ACTION_UP:
						leftImage.setImageAlpha(255);
						leftText.setTextColor(Color.argb(255, 255, 255, 255));
						// Hands off to the activity's back handling, the same path as the system
						// back key.
						activity.onBackPressed();
						break;
					case MotionEvent.ACTION_CANCEL:
						leftImage.setImageAlpha(255);
						leftText.setTextColor(Color.argb(255, 255, 255, 255));
						break;
				}
				break;
			case R.id.rightButtonHolder:
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rightImage.setImageAlpha(100);
						rightText.setTextColor(Color.argb(100, 255, 255, 255));
						break;
					case MotionEvent.ACTION_UP:
						rightImage.setImageAlpha(255);
						rightText.setTextColor(Color.argb(255, 255, 255, 255));
						if (listener != null) {
							listener.onRightClick();
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						rightImage.setImageAlpha(255);
						rightText.setTextColor(Color.argb(255, 255, 255, 255));
						break;
				}
				break;
		}
		return true;
	}
}
