/*
 * Builds the second tutorial page: styled text with a highlighted pound amount that is switched to
 * dollars or euros for the default locale, and an embedded player for the first tutorial stream.
 * The player view is kept in a holder so pauseVideo and onDestroyView can stop playback. The
 * activity calls pauseVideo on every page change.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.Currency;
import java.util.Locale;

public final class Page2Fragment extends TutorialFragment
{
    /**
     * Set in onCreateView; pauseVideo and onDestroyView dereference it, so they must not run
     * before the view has been created.
     */
    Page2VideoHolder videoHolder;

    public static Page2Fragment newInstance()
    {
        return new Page2Fragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installer_tutorial_fragment2, container, false);

        TextView textView1 = (TextView) view.findViewById(R.id.installerTutTopTextPage2);
        applyHeaderFont(textView1);

        TextView textView2 = (TextView) view.findViewById(R.id.installerTutTextPage2);
        applyBodyFont(textView2);

        // Takes the default locale's currency symbol and strips word characters, so a symbol such
        // as "US$" becomes "$", and a symbol made only of letters becomes empty and falls to the
        // pound branch.
        String currencySymbol= Currency.getInstance(Locale.getDefault()).getSymbol().replaceAll("\\w","");

        if(currencySymbol.equals("$"))
        {
            // Swaps the amount's prefix in the layout text, then spans the new string; the layout
            // text must contain the pound amount, since otherwise indexOf gives -1 and the spans
            // get an invalid range.
            textView2.setText(textView2.getText().toString().replace("£24,000", "$24,000"));
            final Spannable textViewS =  new SpannableString(textView2.getText().toString());
            TutorialTextUtils.applyLargeSpan(textViewS, "$24,000");
            TutorialTextUtils.applyBoldSpan(textViewS, "$24,000");
            textView2.setText(textViewS);
        }
        else if (currencySymbol.equals("€"))
        {
            textView2.setText(textView2.getText().toString().replace("£24,000", "€24,000"));
            final Spannable textViewS =  new SpannableString(textView2.getText().toString());
            TutorialTextUtils.applyLargeSpan(textViewS, "€24,000");
            TutorialTextUtils.applyBoldSpan(textViewS, "€24,000");
            textView2.setText(textViewS);
        }
        else
        {
            // Any other symbol keeps the pound amount, enlarged and bolded in place.
            final Spannable textViewS =  new SpannableString(textView2.getText().toString());
            TutorialTextUtils.applyLargeSpan(textViewS, "£24,000");
            TutorialTextUtils.applyBoldSpan(textViewS, "£24,000");
            textView2.setText(textViewS);
        }

        TextView textView3 = (TextView) view.findViewById(R.id.installerTutTextAboveVideoPage2);
        applyBodyFont(textView3);

        MediaPlayerViewImpl videoView = (MediaPlayerViewImpl) view.findViewById(R.id.installerTutVideoViewPage2);
        videoView.setVideoURL("https://cdn.videoapp.example/tutorials/partner-programme/partner.m3u8");
        videoView.setPreviewImage(PelvilorApplication.getAppContext().getResources().getDrawable(R.drawable.video1_thumb));

        videoHolder = new Page2VideoHolder(videoView);

        return view;
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        // Stops the stream when the view goes away, such as when the pager drops this page, so the
        // player is closed along with its view.
        videoHolder.view.controller.stopPlayback();
    }

    @Override
    public final void pauseVideo()
    {
        videoHolder.view.controller.stopPlayback();
    }
}
