/*
 * Builds the final tutorial page with a title, two body texts and a continue button. Tapping
 * continue opens the function-selection screen and records through TutorialTextUtils that the
 * tutorial was viewed, as the activity's skip link does. The page also holds a clickable span that
 * builds a mail-compose intent and shows the system chooser.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.R;

public final class Page5Fragment extends TutorialFragment
{
    /**
     * Created fresh in onCreate for each fragment instance.
     */
    private Page5State state;

    private ClickableSpan emailSpan = new ClickableSpan()
    {
        @Override
        public final void onClick(View widget)
        {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("plain/text");
            emailIntent.setData(Uri.parse("mailto:partners@videoapp.example"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"partners@videoapp.example"});
            startActivity(Intent.createChooser(emailIntent, ""));
        }
    };

    public static Page5Fragment newInstance()
    {
        return new Page5Fragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        state = new Page5State();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installer_tutorial_fragment5, container, false);

        TextView textView1 = (TextView) view.findViewById(R.id.installerTutTopTextPage5);
        applyHeaderFont(textView1);

        TextView textView2 = (TextView) view.findViewById(R.id.installerTutText1Page5);
        applyBodyFont(textView2);

        TextView textView3 = (TextView) view.findViewById(R.id.installerTutText2Page5);
        applyBodyFont(textView3);

        LinearLayout continueButton = (LinearLayout) view.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(continueClickListener);

        return view;
    }

    private View.OnClickListener continueClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View view)
        {
            // Both steps happen within one tap; the skip link does the same two steps in the other
            // order.
            startActivity(new Intent(getActivity(), ActivitySelectFunction.class));
            TutorialTextUtils.markTutorialViewed();
        }
    };
}
