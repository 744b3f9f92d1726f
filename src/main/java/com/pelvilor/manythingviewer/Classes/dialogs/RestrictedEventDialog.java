/*
 * Shows the restricted-event popup with title and content from the fragment's arguments, fonts
 * from the base class, and two side areas as the answers. The button texts stay as the layout
 * defines them. The right area reports 0 and the left reports 1 to the listener when one is
 * present; either tap marks the box dismissed and closes the fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Restricted Event Dialog Box
 */
public final class RestrictedEventDialog extends DialogBox
{
	public RestrictedEventDialog(MessageDialog fragment)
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
		okBtn.setTypeface(thinFont);
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);
		cancelBtn.setTypeface(thinFont);

		// Right is bound first and gives 0, the same right-is-0 order used by YesNoDialog and
		// RestrictedEventOkDialog.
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
