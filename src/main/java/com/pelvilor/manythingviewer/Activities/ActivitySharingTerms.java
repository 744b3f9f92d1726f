/*
 * Shows the sharing terms text under a header bar with custom fonts, and builds the layout only
 * when enforcePortraitIfRequired returns false.
 */
package com.pelvilor.manythingviewer.Activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivitySharingTerms extends BaseActivity {
	
	private static final String TAG = ActivitySharingTerms.class.getSimpleName();
	
	private TextView titleText, termsText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Called before super.onCreate; a true result skips all of the view setup below.
		boolean force = enforcePortraitIfRequired();
		super.onCreate(savedInstanceState);
		
		if(!force){
		
	        setContentView(R.layout.activity_sharing_terms);
	        RelativeLayout rel = (RelativeLayout) findViewById(R.id.header);
	        HeaderBar header = new HeaderBar(rel, this);
	        header.setCenterTextVisibility(View.VISIBLE);
	        
	        
	        titleText = (TextView) findViewById(R.id.textTermsTitle);
	        termsText = (TextView) findViewById(R.id.textTerms);
	        // The terms body is taken from a string resource through getStringOrEmpty.
	        termsText.setText(AppUtils.getStringOrEmpty(this, R.string.terms));
	        
			// Both typefaces are loaded from assets on each create: the lighter one for the body
			// text and the heavier one for the title.
			Typeface tfMuseoSans300 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
			Typeface tfMuseoSans100 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
			
			termsText.setTypeface(tfMuseoSans100);
			titleText.setTypeface(tfMuseoSans300);
		
		}
	}

}
