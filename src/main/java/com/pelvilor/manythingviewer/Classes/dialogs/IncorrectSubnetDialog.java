/*
 * Builds a two-choice dialog for an incorrect subnet, filling title and content from the
 * fragment's arguments. It labels its buttons continue and cancel in code and makes the fragment
 * non-cancelable. A tap on the right area reports result 0 to the dismiss listener and a tap on
 * the left area reports 1. Either tap marks the fragment confirmed and dismisses it.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class IncorrectSubnetDialog extends DialogBox {
    public IncorrectSubnetDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_incorrect_subnet, messageDialog);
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
        TextView textView2 = (TextView) this.view.findViewById(R.id.cancel);
        textView2.setTypeface(this.thinFont);
        textView.setTypeface(this.thinFont);
        // The button labels come from string resources set here rather than from the layout.
        textView.setText(R.string._continue);
        textView2.setText(R.string.cancel);
        // The fragment is made non-cancelable, which leaves the two areas below as the way this
        // class closes it.
        setCancelableFlag(false);
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (IncorrectSubnetDialog.this.listener != null) {
                    IncorrectSubnetDialog.this.listener.onResult(0);
                }
                // confirmed is set before dismiss() so the flag is in place while the fragment
                // closes.
                markDismissed();
                IncorrectSubnetDialog.this.fragment.dismiss();
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (IncorrectSubnetDialog.this.listener != null) {
                    IncorrectSubnetDialog.this.listener.onResult(1);
                }
                markDismissed();
                IncorrectSubnetDialog.this.fragment.dismiss();
            }
        });
    }
}
