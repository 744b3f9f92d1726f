/*
 * Reuses the restricted-event layout but relabels the ok text to a fixed OK, with title and
 * content taken from the fragment's arguments. Both side areas stay active. Right reports 0 and
 * left reports 1 to the optional listener, and each tap marks the box dismissed before closing the
 * fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Restricted Event Dialog Box with an "OK" button
 */
public final class RestrictedEventOkDialog extends DialogBox
{
	public RestrictedEventOkDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_restricted_event, fragment);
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

		LinearLayout left = (LinearLayout) view.findViewById(R.id.left);
		LinearLayout right = (LinearLayout) view.findViewById(R.id.right);
		TextView okBtn = (TextView) view.findViewById(R.id.ok);
		// This is a literal string, not a resource, so it shows the same in every locale. The
		// cancel text keeps its layout value.
		okBtn.setText("OK");
		okBtn.setTypeface(thinFont);
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);
		cancelBtn.setTypeface(thinFont);

		// The cancel area still works after the relabelling, so callers may receive either 0 or 1.
		right.setOnClickListener(new View.OnClickListener()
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

		left.setOnClickListener(new View.OnClickListener()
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
