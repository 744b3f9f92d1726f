/*
 * Shows a two-choice confirmation popup whose buttons are relabelled OK and Cancel, reusing the
 * yes/no layout that YesNoDialog also uses. Title and content come from the fragment's arguments.
 * A tap on the right area reports 0 and a tap on the left reports 1 to the optional listener, then
 * the box is marked dismissed and the fragment closed.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * OK / Cancel Dialog Box
 */
public final class OkCancelDialog extends DialogBox
{
	public OkCancelDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_yes_no, fragment);
	}

	@Override
	protected final void inflateContent()
	{
		// Inflates the same layout id that was passed to the base constructor, named directly
		// rather than through layoutRes.
		view = inflater.inflate(R.layout.layout_dialog_box_yes_no, container);

		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setTypeface(lightFont);
		titleView.setText(fragment.getArguments().getString("title"));

		contentView = (TextView) view.findViewById(R.id.content);
		contentView.setTypeface(thinFont);
		contentView.setText(fragment.getArguments().getString("content"));

		LinearLayout left = (LinearLayout) view.findViewById(R.id.left);
		LinearLayout right = (LinearLayout) view.findViewById(R.id.right);

		TextView okBtn = (TextView) view.findViewById(R.id.ok);
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);

		cancelBtn.setTypeface(thinFont);
		okBtn.setTypeface(thinFont);

		// The labels are set in code because YesNoDialog puts Yes and No on these same views of
		// the shared layout.
		okBtn.setText(R.string.ok);
		cancelBtn.setText(R.string.cancel);

		setCancelableFlag(false);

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
