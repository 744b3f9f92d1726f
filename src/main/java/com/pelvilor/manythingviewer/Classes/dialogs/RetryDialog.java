/*
 * Shows a retry message with one tappable holder area. Title and content come from the fragment's
 * arguments, and the texts take the base class fonts. A tap reports 0 to the listener, if one is
 * set, then the box is marked dismissed and the fragment closed. Apart from its layout, it matches
 * OkDialog step for step.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Retry Dialog Box
 */
public final class RetryDialog extends DialogBox
{
	public RetryDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_retry, fragment);
	}

	@Override
	protected final void inflateContent()
	{
		view = inflater.inflate(layoutRes, container);

		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setTypeface(lightFont);
		titleView.setText(fragment.getArguments().getString("title"));

		contentView = (TextView) view.findViewById(R.id.content);
		contentView.setTypeface(thinFont);
		contentView.setText(fragment.getArguments().getString("content"));

		TextView dontShowAgain = (TextView) view.findViewById(R.id.dontShowAgain);
		dontShowAgain.setTypeface(thinFont);

		RelativeLayout holder = (RelativeLayout) view.findViewById(R.id.holder);

		// 0 is the only code this box can report.
		holder.setOnClickListener(new View.OnClickListener()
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
	}
}
