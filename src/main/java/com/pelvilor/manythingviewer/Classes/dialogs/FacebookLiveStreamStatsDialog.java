/*
 * Builds the Facebook live-stream stats popup inside a MessageDialog fragment, using the inflater,
 * container and listener held by the DialogBox base class. inflateContent wires two image buttons.
 * Each button reports a fixed code to the listener if one is set, then marks the box dismissed and
 * closes the fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.ImageView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Facebook Live Stream Stats Dialog Box
 */
public final class FacebookLiveStreamStatsDialog extends DialogBox
{
    public FacebookLiveStreamStatsDialog(MessageDialog fragment)
    {
        super(R.layout.custom_facebook_live_stream_stats_popup, fragment);
    }

    @Override
    protected final void inflateContent()
    {
        // With a non-null container, inflate attaches the layout to it and returns the container
        // itself, so view and the lookups below cover the container.
        view = inflater.inflate(layoutRes, container);

        ImageView go_to_facebook_button = (ImageView) view.findViewById(R.id.go_to_facebook_button);
        ImageView finish_button = (ImageView) view.findViewById(R.id.finish_button);

        // Result codes: go-to-Facebook reports 0 and finish reports 1. The listener is optional,
        // so the popup closes even when none is registered.
        go_to_facebook_button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.onResult(0);
                }

                markDismissed();
                fragment.dismiss();
            }
        });

        finish_button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.onResult(1);
                }

                markDismissed();
                fragment.dismiss();
            }
        });
    }
}
