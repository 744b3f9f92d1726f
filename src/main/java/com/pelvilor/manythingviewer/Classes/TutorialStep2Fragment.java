/*
 * Second tutorial page: inflates its layout, gives the title view the medium-weight font and gives
 * the body view the light font. Both fonts are loaded from the activity's assets each time the
 * view is created.
 */
package com.pelvilor.manythingviewer.Classes;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

public final class TutorialStep2Fragment extends android.support.v4.app.Fragment {
  private TextView titleView;
  private TextView bodyView;

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup) inflater.inflate (
      R.layout.fragment_tutorial_step_2, container, false);
    // Uses getActivity, so this relies on the fragment being attached while its view is created.
    Typeface mediumFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans500/MuseoSans500.otf");
    Typeface lightFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans300/MuseoSans300.otf");
    titleView = (TextView) rootView.findViewById (R.id.tutorialStep2TextView1);
    titleView.setTypeface (mediumFont);
    // Only these two text views in the layout get custom fonts; others keep the layout's own
    // typeface.
    bodyView = (TextView) rootView.findViewById (R.id.tutorialStep2TextView4);
    bodyView.setTypeface (lightFont);
    return rootView;
  }
}
