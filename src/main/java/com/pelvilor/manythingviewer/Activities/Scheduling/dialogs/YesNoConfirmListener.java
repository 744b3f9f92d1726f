/*
 * Handles confirmation in the yes/no dialog by calling onConfirmed on the host activity, which
 * must implement YesNoDialog.YesNoListener, and then closing the dialog.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.view.View;

final class YesNoConfirmListener implements View.OnClickListener {
    private final YesNoDialog dialog;
    YesNoConfirmListener(YesNoDialog dialog){
        this.dialog =dialog;
    }
    @Override
    public void onClick(View v) {
        YesNoDialog.YesNoListener callback = ( YesNoDialog.YesNoListener ) dialog.getActivity();
        callback.onConfirmed();
        dialog.dismiss();
    }
}
