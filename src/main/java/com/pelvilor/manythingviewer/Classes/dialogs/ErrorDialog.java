/*
 * Shows an error title and message taken from the fragment's arguments, with a single tappable
 * area that closes the dialog.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class ErrorDialog extends DialogBox {
    public ErrorDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_error, messageDialog);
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
        ((RelativeLayout) this.view.findViewById(R.id.edit_name)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Unlike the two-choice dialogs, this close neither calls the dismiss listener nor
                // sets confirmed.
                ErrorDialog.this.fragment.dismiss();
            }
        });
    }
}
