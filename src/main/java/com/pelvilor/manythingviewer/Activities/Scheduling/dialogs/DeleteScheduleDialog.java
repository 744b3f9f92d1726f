/*
 * Shows a confirmation dialog for deleting a schedule, built from a custom layout with a title, a
 * message, and delete and cancel controls. It styles the texts and binds DeleteConfirmListener to
 * the delete holder and DeleteCancelListener to the cancel holder. Each listener holds this
 * fragment and reads its activity and arguments only when tapped. The confirm path therefore needs
 * an "id" argument and a host activity that implements DeleteScheduleCallback.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public final class DeleteScheduleDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_dialog_box_delete_schedule, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView content = (TextView) rootView.findViewById(R.id.content);
        TextView deleteButton = (TextView) rootView.findViewById(R.id.deleteButton);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.cancelButton);

        LinearLayout deleteButtonHolder = (LinearLayout) rootView.findViewById(R.id.deleteButtonHolder);
        LinearLayout cancelButtonHolder = (LinearLayout) rootView.findViewById(R.id.cancelButtonHolder);

        // The title uses style 2 and every other text uses style 0, so the title looks different
        // from the body and buttons.
        title.setTypeface(AppUtils.getTypefaceForStyle(2));
        content.setTypeface(AppUtils.getTypefaceForStyle(0));
        deleteButton.setTypeface(AppUtils.getTypefaceForStyle(0));
        cancelButton.setTypeface(AppUtils.getTypefaceForStyle(0));

        // The listeners go on the holder layouts rather than the text views, so a tap anywhere
        // inside each holder counts.
        deleteButtonHolder.setOnClickListener(deleteClickListener);
        cancelButtonHolder.setOnClickListener(cancelClickListener);

        // Removes the dialog's own title bar, because the inflated layout already shows a title
        // view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }

    /**
     * Field initializers run when the fragment is constructed, so both listeners exist before
     * onCreateView attaches them.
     */
    private View.OnClickListener deleteClickListener = new DeleteConfirmListener(this);
    private View.OnClickListener cancelClickListener = new DeleteCancelListener(this);
}
