/*
 * Builds the fourth tutorial page from its layout, with the header typeface on the title and the
 * body typeface on its one text block; it has no video and keeps the no-op pauseVideo.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

public final class Page4Fragment extends TutorialFragment
{
    public static Page4Fragment newInstance()
    {
        return new Page4Fragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here; the pager attaches the returned view to its container.
        View view = inflater.inflate(R.layout.fragment_installer_tutorial_fragment4, container, false);

        TextView textView1 = (TextView) view.findViewById(R.id.installerTutTopTextPage4);
        applyHeaderFont(textView1);

        TextView textView2 = (TextView) view.findViewById(R.id.installerTutText1page4);
        applyBodyFont(textView2);

        return view;
    }
}
