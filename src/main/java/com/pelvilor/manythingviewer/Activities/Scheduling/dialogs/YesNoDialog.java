/*
 * Asks a fixed "apply to all" question in a title-less dialog with cancel on the left and OK on
 * the right. The message view is hidden, so only the question and the two choices show. Fonts are
 * loaded from the app's assets through the application context each time the view is built. OK
 * goes through YesNoConfirmListener to the host activity's YesNoListener, and cancel just
 * dismisses. The host activity must implement YesNoListener for the OK path to work.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

public final class YesNoDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_dialog_box_yes_no, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Typeface.createFromAsset reads these font files anew on every onCreateView; nothing is
        // cached between dialogs.
        Typeface museo300 =
                Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(),
                        "fonts/MuseoSans300/MuseoSans300.otf");
        Typeface museo100 =
                Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(),
                        "fonts/MuseoSans100/MuseoSans100.otf");
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setTypeface(museo300);
        title.setText(getString(R.string.apply_to_all_question));

        TextView content = (TextView) rootView.findViewById(R.id.content);
        // GONE rather than INVISIBLE, so the empty message takes no space in the layout.
        content.setVisibility(View.GONE);

        LinearLayout left = (LinearLayout) rootView.findViewById(R.id.left);
        LinearLayout right = (LinearLayout) rootView.findViewById(R.id.right);
        // The left holder cancels and the right holder confirms; swapping them would reverse what
        // each side does.
        left.setOnClickListener(cancelClickListener);
        right.setOnClickListener(okClickListener);

        TextView okText = (TextView) rootView.findViewById(R.id.ok);
        TextView cancelText =(TextView)rootView.findViewById(R.id.cancel);
        cancelText.setTypeface(museo100);
        okText.setTypeface(museo100);
        okText.setText(R.string.ok);
        cancelText.setText(R.string.cancel);

        return rootView;
    }

    /**
     * Field initializers run at construction, so both listeners exist before onCreateView attaches
     * them.
     */
    private View.OnClickListener cancelClickListener = new YesNoCancelListener(this);
    private View.OnClickListener okClickListener = new YesNoConfirmListener(this);


    /**
     * The host activity implements this to learn that the user chose OK; cancel has no matching
     * callback.
     */
    public interface YesNoListener{
        void onConfirmed();
    }
}
