/*
 * Final tutorial page: styles the heading, three body lines and the continue button text, and
 * wires the button. A click checks the stored SITE_SURVEY_SSID preference. If no SSID is stored it
 * opens the site survey and closes this activity; otherwise it opens camera discovery with
 * LAUNCH_FLAG set.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityIPCameraDiscovery;
import com.pelvilor.manythingviewer.Activities.ActivitySiteSurvey;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

public final class TutorialStep5Fragment extends android.support.v4.app.Fragment {
  private TextView heading;
  private TextView line1;
  private TextView line2;
  private TextView line3;
  private LinearLayout continueButton;
  private TextView continueButtonText;

  /**
   * Field initializers run when the fragment is constructed, so they load fonts through the
   * application context, which does not need an attached activity.
   */
  private final Typeface boldFont = Typeface.createFromAsset (
    PelvilorApplication.getAppContext ().getAssets (),
    "fonts/MuseoSans500/MuseoSans500.otf");
  private final Typeface regularFont = Typeface.createFromAsset (
    PelvilorApplication.getAppContext ().getAssets (),
    "fonts/MuseoSans300/MuseoSans300.otf");
  /**
   * The lightest weight is used only for the continue button text.
   */
  private final Typeface lightFont = Typeface.createFromAsset (
    PelvilorApplication.getAppContext ().getAssets (),
    "fonts/MuseoSans100/MuseoSans100.otf");

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup) inflater.inflate (
      R.layout.fragment_tutorial_step_5, container, false);
    Typeface mediumFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans500/MuseoSans500.otf");
    // This local shadows the lightFont field, so the three body lines get the 300 weight while the
    // button text below uses the field's 100 weight.
    Typeface lightFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans300/MuseoSans300.otf");
    heading = (TextView) rootView.findViewById (R.id.tutorialStep5TextView1);
    heading.setTypeface (mediumFont);
    line1 = (TextView) rootView.findViewById (R.id.tutorialStep5TextView2);
    line1.setTypeface (lightFont);
    line2 = (TextView) rootView.findViewById (R.id.tutorialStep5TextView3);
    line2.setTypeface (lightFont);
    line3 = (TextView) rootView.findViewById (R.id.tutorialStep5TextView4);
    line3.setTypeface (lightFont);
    continueButton = (LinearLayout) rootView.findViewById (R.id.tutorialEndContinueButton);
    continueButtonText = (TextView) rootView.findViewById (R.id.tutorialEndContinueButtonText);
    continueButtonText.setTypeface (this.lightFont);
    // continueClickListener is a field initialized at construction, so it is already set when the
    // view is created.
    continueButton.setOnClickListener (this.continueClickListener);
    return rootView;
  }

  private View.OnClickListener continueClickListener = new View.OnClickListener ()
  {
    @Override
    public void onClick (View v) {
      // With no stored SSID the site survey opens and this activity finishes, so Back does not
      // return to the tutorial.
      if (AccountManager.instance.prefs.getString("SITE_SURVEY_SSID", null) == null) {
        startActivity (new Intent (getActivity (), ActivitySiteSurvey.class));
        getActivity ().finish ();
      } else {
        // When an SSID is already stored, camera discovery opens with LAUNCH_FLAG true and this
        // activity stays on the back stack.
        startActivity (new Intent (getActivity (), ActivityIPCameraDiscovery.class).putExtra("LAUNCH_FLAG", true));
      }
    }
  };
}
