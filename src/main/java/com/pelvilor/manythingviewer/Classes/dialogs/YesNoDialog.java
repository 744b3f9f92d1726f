/*
 * Asks a yes/no question. Title and content come from the fragment's arguments, and the ok and
 * cancel labels are set to Yes and No from string resources. Tapping the right area reports 0 and
 * tapping the left reports 1 to the optional listener; either way the box is marked dismissed and
 * the fragment closed.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Yes / No Dialog Box
 */
public final class YesNoDialog extends DialogBox
{
	public YesNoDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_yes_no, fragment);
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
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);

		cancelBtn.setTypeface(thinFont);
		okBtn.setTypeface(thinFont);

		// The labels are set in code because OkCancelDialog inflates the same layout with other
		// labels.
		okBtn.setText(R.string.yes);
		cancelBtn.setText(R.string.no);

		setCancelableFlag(false);

		// Callers compare against 0 and 1, so swapping these two bindings would invert the answer
		// they see.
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
