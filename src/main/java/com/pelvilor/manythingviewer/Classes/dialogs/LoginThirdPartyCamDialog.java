/*
 * Fills a login popup for a third-party camera. It sets the title and content text from the
 * fragment's arguments, styles the texts with the base class fonts, and turns the left and right
 * areas into the two answers. Tapping left reports 0 and tapping right reports 1 to the optional
 * listener, after which the box is marked dismissed and the fragment closed.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Login Dialog Box
 */
public final class LoginThirdPartyCamDialog extends DialogBox
{
	public LoginThirdPartyCamDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_login_third_party_cam, fragment);
	}

	@Override
	protected final void inflateContent()
	{
		view = inflater.inflate(layoutRes, container);

		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setTypeface(lightFont);
		// getArguments must be non-null here. A missing "title" or "content" key gives null, which
		// TextView shows as empty text.
		titleView.setText(fragment.getArguments().getString("title"));

		contentView = (TextView) view.findViewById(R.id.content);
		contentView.setTypeface(thinFont);
		contentView.setText(fragment.getArguments().getString("content"));

		final EditText userEt = (EditText) view.findViewById(R.id.userEditText);
		// Puts the cursor after any prefilled user name, so typing appends to it.
		userEt.setSelection(userEt.getText().length());

		RelativeLayout left = (RelativeLayout) view.findViewById(R.id.left);
		RelativeLayout right = (RelativeLayout) view.findViewById(R.id.right);

		TextView okBtn = (TextView) view.findViewById(R.id.ok);
		okBtn.setTypeface(thinFont);
		TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);
		cancelBtn.setTypeface(thinFont);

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
