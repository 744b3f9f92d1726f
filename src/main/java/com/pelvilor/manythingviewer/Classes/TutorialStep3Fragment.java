/*
 * Third tutorial page: inflates its layout and sets the medium-weight font on its title view. The
 * font is loaded from the activity's assets each time the view is created.
 */
package com.pelvilor.manythingviewer.Classes;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

public final class TutorialStep3Fragment extends android.support.v4.app.Fragment {
  private TextView titleView;

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup) inflater.inflate (
      R.layout.fragment_tutorial_step_3, container, false);
    // Uses getActivity, so this relies on the fragment being attached while its view is created.
    Typeface mediumFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans500/MuseoSans500.otf");
    Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans300/MuseoSans300.otf");
    // The title is the only view here that gets a custom font.
    titleView = (TextView) rootView.findViewById (R.id.tutorialStep3TextView1);
    titleView.setTypeface (mediumFont);
    return rootView;
  }
}
