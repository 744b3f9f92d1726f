/*
 * Fills the sign-up popup for a third-party camera with title and content from the fragment's
 * arguments, styled with the base class fonts, then binds its two side areas. The left area
 * reports 0 and the right area reports 1 to the listener, if any. Either tap then marks the box
 * dismissed and dismisses the hosting fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Sign UP Dialog Box
 */
public final class RegisterThirdPartyCamDialog extends DialogBox
{
    public RegisterThirdPartyCamDialog(MessageDialog fragment)
    {
        super(R.layout.layout_dialog_box_register_third_party_cam, fragment);
    }

    @Override
    protected final void inflateContent()
    {
        view = inflater.inflate(layoutRes, container);

        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setTypeface(lightFont);
        // Reads from the arguments bundle, which must exist. An absent key leaves the view empty,
        // since TextView shows null as empty text.
        titleView.setText(fragment.getArguments().getString("title"));

        contentView = (TextView) view.findViewById(R.id.content);
        contentView.setTypeface(thinFont);
        contentView.setText(fragment.getArguments().getString("content"));

        LinearLayout left = (LinearLayout) view.findViewById(R.id.left);
        LinearLayout right = (LinearLayout) view.findViewById(R.id.right);

        TextView okBtn = (TextView) view.findViewById(R.id.ok);
        okBtn.setTypeface(thinFont);
        TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);
        cancelBtn.setTypeface(thinFont);

        // Unlike OkCancelDialog and YesNoDialog, this box maps left to 0 and right to 1, so
        // callers must read the codes per dialog class.
        left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.onResult(0);
                }

                markDismissed();
                fragment.dismiss();
            }
        });

        right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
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
