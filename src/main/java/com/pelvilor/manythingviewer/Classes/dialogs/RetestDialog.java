/*
 * Offers to rerun the upload speed test. Title and content come from the fragment's arguments, and
 * the ok and cancel labels are set from string resources. The right area reports 0 and the left
 * reports 1 to the optional listener; each tap marks the box dismissed and then closes the
 * fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Retest Upload Speed Dialog Box
 */
public final class RetestDialog extends DialogBox
{
	public RetestDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_retest, fragment);
	}

	@Override
	protected final void inflateContent()
	{
		// Uses the same layout id given to the base constructor, named directly here instead of
		// through layoutRes.
		view = inflater.inflate(R.layout.layout_dialog_box_retest, container);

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

		okBtn.setText(R.string.retest_upload_speed);
		cancelBtn.setText(R.string.cancel);

		setCancelableFlag(false);

		// The codes follow the right-0, left-1 order shared with YesNoDialog and OkCancelDialog.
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
