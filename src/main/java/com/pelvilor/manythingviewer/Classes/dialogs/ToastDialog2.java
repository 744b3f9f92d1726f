/*
 * Shows a toast-like message popup with title and content from the fragment's arguments and no
 * buttons. The only close path here is the timer posted on the inflated view, which never notifies
 * the listener.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

/**
 * Toast Dialog Box
 */
public final class ToastDialog2 extends DialogBox
{
	public ToastDialog2(MessageDialog fragment)
	{
		super(R.layout.layout_dialog_box_toast, fragment);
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

		// dismiss automatically after 8 seconds if still shown
		view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Skips the dismiss when the fragment is no longer visible, for example after it
				// was closed some other way within the 8000 ms delay.
				if(fragment.isVisible())
				{
					markDismissed();
					fragment.dismiss();
				}
			}
		}, 8000);
	}
}
