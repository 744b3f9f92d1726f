/*
 * Builds the third tutorial page. In its header, the phrase "compatible camera..." becomes an
 * orange, underlined link to a web screen, and the page also has a body text and an embedded
 * player for the second tutorial stream. Like page two, it keeps the player in a holder so the
 * activity's page-change listener and view teardown can stop playback.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

public final class Page3Fragment extends TutorialFragment
{
    /**
     * On tap, starts ActivityWebScreens with the integer "type" extra 13; getActivity is read at
     * click time, while the fragment is attached.
     */
    private ClickableSpan linkSpan = new ClickableSpan()
    {
        @Override
        public final void onClick(View widget)
        {
            startActivity(new Intent(getActivity(), ActivityWebScreens.class).putExtra("type", 13));
        }
    };

    private Page3VideoHolder videoHolder;

    public static Page3Fragment newInstance()
    {
        return new Page3Fragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installer_tutorial_fragment3, container, false);

        TextView textView1 = (TextView) view.findViewById(R.id.installerTutTopTextPage);
        applyHeaderFont(textView1);

        final Spannable textViewS =  new SpannableString(textView1.getText().toString());
        // The link, colour and underline all cover the same range, found by searching for the
        // phrase; the header text must contain it exactly, or indexOf gives -1 and the range is
        // invalid.
        textViewS.setSpan(linkSpan,textViewS.toString().indexOf("compatible camera..."),textViewS.toString().indexOf("compatible camera...")+"compatible camera...".length(),0);
        textViewS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pelvilor_orange)), textViewS.toString().indexOf("compatible camera..."),textViewS.toString().indexOf("compatible camera...")+"compatible camera...".length(), 0);
        textViewS.setSpan(new UnderlineSpan(), textViewS.toString().indexOf("compatible camera..."),textViewS.toString().indexOf("compatible camera...")+"compatible camera...".length(), 0 );
        textView1.setText(textViewS);
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the link
        // would only look like one.
        textView1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textView2 = (TextView) view.findViewById(R.id.installerTutTextAboveVideoPage2);
        applyBodyFont(textView2);

        MediaPlayerViewImpl videoView = (MediaPlayerViewImpl) view.findViewById(R.id.installerTutVideoViewPage3);
        videoView.setVideoURL("https://cdn.videoapp.example/tutorials/hikvision/hikvision.m3u8");
        videoView.setPreviewImage(PelvilorApplication.getAppContext().getResources().getDrawable(R.drawable.video2_thumb));

        videoHolder = new Page3VideoHolder(videoView);

        return view;
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        // Closing the player with the view keeps a stream from running after the pager drops this
        // page.
        videoHolder.view.controller.stopPlayback();
    }

    @Override
    public final void pauseVideo()
    {
        // Called by the activity on any page change; does nothing if this video is not playing.
        videoHolder.view.controller.stopPlayback();
    }
}
