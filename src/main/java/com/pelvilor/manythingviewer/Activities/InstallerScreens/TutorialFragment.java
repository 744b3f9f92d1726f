/*
 * Base for the tutorial pages. It gives them shared header and body typefaces from AppUtils, and a
 * no-op pauseVideo that the activity calls on page change and the video pages override.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pelvilor.utils.AppUtils;

public class TutorialFragment extends Fragment
{
    protected static void applyHeaderFont(TextView textView)
    {
        textView.setTypeface(AppUtils.getTypefaceForStyle(2));
    }

    protected static void applyBodyFont(TextView textView)
    {
        textView.setTypeface(AppUtils.getTypefaceForStyle(0));
    }

    public void pauseVideo() {}
}
