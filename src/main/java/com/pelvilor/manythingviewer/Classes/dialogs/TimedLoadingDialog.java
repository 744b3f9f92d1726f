/*
 * Shows the loading layout with the fixed loading title and starts a RetryTextTimer on the
 * fragment, its activity and the title view. It is cancelable, and a delayed task closes it after
 * 5 seconds if it is still visible.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.Classes.RetryTextTimer;
import com.pelvilor.manythingviewer.R;

public final class TimedLoadingDialog extends DialogBox {
    public TimedLoadingDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_loading, messageDialog);
    }

    @Override
    protected final void inflateContent() {
        this.view = this.inflater.inflate(this.layoutRes, this.container);
        this.titleView = (TextView) this.view.findViewById(R.id.title);
        this.titleView.setText(R.string.loading___);
        this.titleView.setTextColor(-7829368);
        this.titleView.setTypeface(this.mediumFont);
        setCancelableFlag(true);
        // The timer is started before the auto-close is posted and gets the same title view that
        // was just set up.
        new RetryTextTimer(this.fragment, this.fragment.getActivity(), this.titleView).start();
        // closes itself after 5 seconds if still shown
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Only a fragment that is still visible is closed; the close sets confirmed and
                // reports no result to any listener.
                if (TimedLoadingDialog.this.fragment.isVisible()) {
                    markDismissed();
                    TimedLoadingDialog.this.fragment.dismiss();
                }
            }
        }, 5000);
    }
}
