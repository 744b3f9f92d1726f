/*
 * Builds a two-choice restart dialog, filling title and content from the fragment's arguments and
 * making the fragment non-cancelable. A tap on the right area reports result 0 to the dismiss
 * listener and a tap on the left area reports 1. Either tap marks the fragment confirmed and
 * dismisses it. If neither is tapped, a delayed task closes it.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class RestartDialog extends DialogBox {
    public RestartDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_restart, messageDialog);
    }

    @Override
    protected final void inflateContent() {
        this.view = this.inflater.inflate(this.layoutRes, this.container);
        this.titleView = (TextView) this.view.findViewById(R.id.title);
        this.titleView.setTypeface(this.lightFont);
        this.titleView.setText(this.fragment.getArguments().getString("title"));
        this.contentView = (TextView) this.view.findViewById(R.id.content);
        this.contentView.setTypeface(this.thinFont);
        this.contentView.setText(this.fragment.getArguments().getString("content"));
        final LinearLayout linearLayout = (LinearLayout) this.view.findViewById(R.id.left);
        final LinearLayout linearLayout2 = (LinearLayout) this.view.findViewById(R.id.right);
        TextView textView = (TextView) this.view.findViewById(R.id.ok);
        ((TextView) this.view.findViewById(R.id.cancel)).setTypeface(this.thinFont);
        textView.setTypeface(this.thinFont);
        // Non-cancelable, so in this class only the two areas or the timed close below dismiss it.
        setCancelableFlag(false);
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (RestartDialog.this.listener != null) {
                    RestartDialog.this.listener.onResult(0);
                }
                // confirmed is set before dismiss() so the flag is in place while the fragment
                // closes.
                markDismissed();
                RestartDialog.this.fragment.dismiss();
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (RestartDialog.this.listener != null) {
                    RestartDialog.this.listener.onResult(1);
                }
                markDismissed();
                RestartDialog.this.fragment.dismiss();
            }
        });
        // closes itself after 30 seconds if still shown
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The isVisible check skips a fragment that a tap has already closed; this timed
                // close sets confirmed but reports no result to the listener.
                if (RestartDialog.this.fragment.isVisible()) {
                    markDismissed();
                    RestartDialog.this.fragment.dismiss();
                }
            }
        }, 30000);
    }
}
