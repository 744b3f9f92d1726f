/*
 * Shows the unshare-clip popup with title and content from the fragment's arguments and a single
 * unshare area. Tapping that area reports 0 to the listener, when one is set, then marks the box
 * dismissed and closes the fragment.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class UnshareClipDialog extends DialogBox
{
	public UnshareClipDialog(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_unshare_clip, fragment);
	}

	@Override
	protected final void inflateContent()
	{
		view = inflater.inflate(layoutRes, container);

		// findViewById is generic here, so no casts are written. The found views just have to
		// match the declared field and local types at run time.
		titleView = view.findViewById(R.id.title);
		titleView.setTypeface(lightFont);
		titleView.setText(fragment.getArguments().getString("title"));

		contentView = view.findViewById(R.id.content);
		contentView.setTypeface(thinFont);
		contentView.setText(fragment.getArguments().getString("content"));

		LinearLayout unshare = view.findViewById(R.id.unshare);

		TextView unshareText = view.findViewById(R.id.unshareText);

		unshareText.setTypeface(thinFont);

		unshare.setOnClickListener(new View.OnClickListener()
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
