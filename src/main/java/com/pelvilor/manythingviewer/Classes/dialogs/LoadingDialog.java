/*
 * Shows a loading dialog whose title comes from the fragment's arguments, using the loading string
 * when that title is empty. It is cancelable and sets the fragment's dimBehind flag.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.R;

public final class LoadingDialog extends DialogBox {
    public LoadingDialog(MessageDialog messageDialog) {
        super(R.layout.layout_dialog_box_loading, messageDialog);
    }

    @Override
    protected final void inflateContent() {
        this.view = this.inflater.inflate(this.layoutRes, this.container);
        this.titleView = (TextView) this.view.findViewById(R.id.title);
        // An empty title argument falls back to the loading string resource.
        if (this.fragment.getArguments().getString("title").isEmpty()) {
            this.titleView.setText(R.string.loading___);
        } else {
            this.titleView.setText(this.fragment.getArguments().getString("title"));
        }
        // The colour is passed as an ARGB int.
        this.titleView.setTextColor(-7829368);
        this.titleView.setTypeface(this.mediumFont);
        setCancelableFlag(true);
        markFlagged();
    }
}
