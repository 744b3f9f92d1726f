/*
 * Builds a two-choice dialog from the camera-permission layout, filling title and content from the
 * fragment's arguments and handing its tick box to the fragment. A tap on the right area reports
 * result 0 to the fragment's dismiss listener and a tap on the left area reports 1, when a
 * listener is set. Either tap then marks the fragment confirmed and dismisses it.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class CameraPermissionDialog extends DialogBox {
    public CameraPermissionDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_camera_permission, messageDialog);
    }

    @Override
    protected final void inflateContent() {
        // With a non-null container, inflate attaches the layout and returns the container, so the
        // lookups below search within it.
        this.view = this.inflater.inflate(this.layoutRes, this.container);
        this.titleView = (TextView) this.view.findViewById(R.id.title);
        this.titleView.setTypeface(this.lightFont);
        this.titleView.setText(this.fragment.getArguments().getString("title"));
        this.contentView = (TextView) this.view.findViewById(R.id.content);
        this.contentView.setTypeface(this.thinFont);
        this.contentView.setText(this.fragment.getArguments().getString("content"));
        final LinearLayout linearLayout = (LinearLayout) this.view.findViewById(R.id.left);
        final LinearLayout linearLayout2 = (LinearLayout) this.view.findViewById(R.id.right);
        TextView textView = (TextView) this.view.findViewById(R.id.settings);
        TextView textView2 = (TextView) this.view.findViewById(R.id.cancel);
        setCheckBox((CheckBox) this.view.findViewById(R.id.tick));
        textView2.setTypeface(this.thinFont);
        textView.setTypeface(this.thinFont);
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (CameraPermissionDialog.this.listener != null) {
                    // The result is delivered before the fragment is dismissed, so the listener
                    // runs while the dialog is still shown.
                    CameraPermissionDialog.this.listener.onResult(0);
                }
                // confirmed is set before dismiss() so it is already true while the fragment
                // closes; this class sets it on no other way of closing.
                markDismissed();
                CameraPermissionDialog.this.fragment.dismiss();
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (CameraPermissionDialog.this.listener != null) {
                    CameraPermissionDialog.this.listener.onResult(1);
                }
                markDismissed();
                CameraPermissionDialog.this.fragment.dismiss();
            }
        });
    }
}
