/*
 * Shows a single-action message popup. Title and content come from the fragment's arguments and
 * are styled with the base class fonts, and there is one tappable holder area. A tap reports 0 to
 * the listener when one is set, then marks the box dismissed and closes the fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * General Dialog Box with one button
 */
public final class OkDialog extends DialogBox
{
	public OkDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_ok, fragment);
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
		// This label only gets a font here; the close action is bound to holder.
		dontShowAgain.setTypeface(thinFont);

		RelativeLayout holder = (RelativeLayout) view.findViewById(R.id.holder);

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
