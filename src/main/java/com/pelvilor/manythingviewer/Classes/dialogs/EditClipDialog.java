/*
 * Builds a two-choice dialog for a clip, filling title and content from the fragment's arguments.
 * A tap on the unshare area reports result 0 to the dismiss listener and a tap on the edit area
 * reports 1, when a listener is set. Either tap marks the fragment confirmed and dismisses it.
 * This layout has no tick box.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class EditClipDialog extends DialogBox {
    public EditClipDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_edit_clip, messageDialog);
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
        final LinearLayout linearLayout = (LinearLayout) this.view.findViewById(R.id.unshare);
        final LinearLayout linearLayout2 = (LinearLayout) this.view.findViewById(R.id.edit);
        TextView textView = (TextView) this.view.findViewById(R.id.unshareText);
        ((TextView) this.view.findViewById(R.id.editText)).setTypeface(this.thinFont);
        textView.setTypeface(this.thinFont);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (EditClipDialog.this.listener != null) {
                    EditClipDialog.this.listener.onResult(0);
                }
                // confirmed is set before dismiss() so the flag is in place while the fragment
                // closes.
                markDismissed();
                EditClipDialog.this.fragment.dismiss();
            }
        });
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (EditClipDialog.this.listener != null) {
                    EditClipDialog.this.listener.onResult(1);
                }
                markDismissed();
                EditClipDialog.this.fragment.dismiss();
            }
        });
    }
}
