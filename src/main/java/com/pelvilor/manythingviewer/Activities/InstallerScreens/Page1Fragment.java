/*
 * Builds the first tutorial page by inflating its layout and giving the two heading texts the
 * header typeface and the three list lines the body typeface; it has no video, so it keeps the
 * inherited no-op pauseVideo.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

public final class Page1Fragment extends TutorialFragment
{
    public static Page1Fragment newInstance()
    {
        return new Page1Fragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        View view = inflater.inflate(R.layout.fragment_installer_tutorial_fragment1, container, false);

        TextView textView1 = (TextView) view.findViewById(R.id.installerTutTopText);
        TextView textView2 = (TextView) view.findViewById(R.id.installerTutListTopText);
        TextView textView3 = (TextView) view.findViewById(R.id.installerTutListText1);
        TextView textView4 = (TextView) view.findViewById(R.id.installerTutListText2);
        TextView textView5 = (TextView) view.findViewById(R.id.installerTutListText3);

        applyHeaderFont(textView1);
        applyHeaderFont(textView2);
        applyBodyFont(textView3);
        applyBodyFont(textView4);
        applyBodyFont(textView5);

        return view;
    }
}
