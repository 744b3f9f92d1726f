/*
 * Builds a two-choice dialog from the existing-sub layout, filling title and content from the
 * fragment's arguments. A tap on the right area reports result 0 to the dismiss listener and a tap
 * on the left area reports 1, when a listener is set. Either tap marks the fragment confirmed and
 * dismisses it. No tick box is handed over.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class ExistingSubDialog extends DialogBox {
    public ExistingSubDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_existing_sub, messageDialog);
    }

    @Override
    protected final void inflateContent() {
        // With a non-null container the layout is attached to it and inflate returns the
        // container.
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
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ExistingSubDialog.this.listener != null) {
                    ExistingSubDialog.this.listener.onResult(0);
                }
                // confirmed is set before dismiss() so the flag is in place while the fragment
                // closes.
                markDismissed();
                ExistingSubDialog.this.fragment.dismiss();
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ExistingSubDialog.this.listener != null) {
                    ExistingSubDialog.this.listener.onResult(1);
                }
                markDismissed();
                ExistingSubDialog.this.fragment.dismiss();
            }
        });
    }
}
