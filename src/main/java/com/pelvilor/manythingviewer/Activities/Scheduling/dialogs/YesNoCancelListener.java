/*
 * Handles the yes/no dialog's cancel control by closing the dialog; YesNoListener has no method
 * for refusal, so the host is not told.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.view.View;

final class YesNoCancelListener implements View.OnClickListener {
    private final YesNoDialog dialog;
    YesNoCancelListener(YesNoDialog dialog){
        this.dialog =dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
