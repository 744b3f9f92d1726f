/*
 * Shows a toast-like dialog with title and content from the fragment's arguments. A tap anywhere
 * on it closes it, and otherwise it closes itself after 20 seconds. Both paths mark the fragment
 * confirmed, and the dialog sets the fragment's dimBehind flag.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class ToastDialog extends DialogBox {
    public ToastDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_toast, messageDialog);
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
        // After 20000 ms the dialog is closed only if it is still visible; no listener is called.
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (ToastDialog.this.fragment.isVisible()) {
                    markDismissed();
                    ToastDialog.this.fragment.dismiss();
                }
            }
        }, 20000);
        // The listener sits on the whole inflated view, so any tap on the dialog body closes it at
        // once.
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                markDismissed();
                ToastDialog.this.fragment.dismiss();
            }
        });
        markFlagged();
    }
}
