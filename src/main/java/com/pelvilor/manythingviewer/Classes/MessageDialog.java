/*
 * Dialog fragment whose content view comes from a per-type helper class, picked by the integer
 * "type" argument and handed this fragment. Its public fields are open to such helpers. The
 * factories store title, content and type in the arguments bundle, which the framework keeps
 * across re-creation. dialogType and dismissListener are plain fields that a re-created fragment
 * does not get back. show replaces any fragment with the same tag, and onDismiss reports -255 to
 * the listener unless the dialog was confirmed.
 */
package com.pelvilor.manythingviewer.Classes;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.pelvilor.manythingviewer.Classes.dialogs.ErrorDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.CameraPermissionDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.DeleteEventDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.EditClipDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.ExistingSubDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.FacebookLiveStreamStatsDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.IncorrectSubnetDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.LoadingDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.LoginThirdPartyCamDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.OkCancelDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.OkDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.RegisterThirdPartyCamDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.RestartDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.RestrictedEventDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.RestrictedEventOkDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.RetestDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.RetryDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.TimedLoadingDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.ToastDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.ToastDialog2;
import com.pelvilor.manythingviewer.Classes.dialogs.UnshareClipDialog;
import com.pelvilor.manythingviewer.Classes.dialogs.YesNoDialog;

public class MessageDialog extends DialogFragment {

    private final String TAG = MessageDialog.class.getSimpleName();
    /**
     * Set by both factories, but onCreateView reads the type from the arguments instead.
     */
    private int dialogType;
    public DismissCallback dismissListener;
    public CheckBox checkBox;
    public View view;
    public LayoutInflater inflater;
    public ViewGroup container;
    /**
     * When true, onDismiss does not send the -255 result.
     */
    public boolean confirmed = false;
    /**
     * Only with this set does a checked checkBox turn off "canShowEventPopUp" on dismiss.
     */
    public boolean showOnce = false;
    /**
     * Reset in onCreateView before the per-type view is built; onResume reads it to set up the
     * window.
     */
    public boolean dimBehind = false;

    public interface DismissCallback {
        void onResult(int id);
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment, which is why
     * setup goes through the factories.
     */
    public MessageDialog() { }

    public static MessageDialog newInstance(String title, String content, int type) {

        MessageDialog frag = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putInt("type", type);

        frag.setArguments(args);
        frag.dialogType = type;
        return frag;
    }

    public static MessageDialog newInstanceWithCallback(String title, String content, int type, DismissCallback callback)
    {
        MessageDialog frag = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putInt("type", type);

        frag.setArguments(args);
        frag.dialogType = type;
        frag.dismissListener = callback;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        // getArguments is null for an instance made with the bare constructor, so dialogs must
        // come from a factory method.
        int t = getArguments().getInt("type");
        dimBehind = false;
        // Must run before the content view exists, because window features cannot be requested
        // after that.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Types 5 to 8 and any unlisted number match no branch, so view stays as it was (null on
        // first creation) and the dialog shows no content.
        if (t == 1) {
            view = new RestrictedEventDialog(this).view;
        } else if (t == 0) {
            view = new ErrorDialog(this).view;
        } else if (t == 2) {
            view = new DeleteEventDialog(this).view;
        } else if (t == 3) {
            view = new LoadingDialog(this).view;
        } else if (t == 4) {
            view = new ToastDialog2(this).view;
        } else if (t == 9) {
            view = new ExistingSubDialog(this).view;
        } else if (t == 10) {
            view = new OkDialog(this).view;
        } else if (t == 11) {
            view = new RetryDialog(this).view;
        } else if (t == 12) {
            view = new RestartDialog(this).view;
        } else if (t == 13) {
            view = new TimedLoadingDialog(this).view;
        } else if (t == 14) {
            view = new EditClipDialog(this).view;
        } else if (t == 19) {
            view = new UnshareClipDialog(this).view;
        } else if (t == 15) {
            view = new CameraPermissionDialog(this).view;
        } else if (t == 16) {
            view = new ToastDialog(this).view;
        } else if (t == 17) {
            view = new RestrictedEventOkDialog(this).view;
        } else if (t == 20) {
            view = new RegisterThirdPartyCamDialog(this).view;
        } else if (t == 21) {
            view = new LoginThirdPartyCamDialog(this).view;
        } else if (t == 18) {
            view = new FacebookLiveStreamStatsDialog(this).view;
        } else if (t == 22) {
            view = new YesNoDialog(this).view;
        } else if (t == 24) {
            view = new OkCancelDialog(this).view;
        } else if(t == 25) {
            view = new IncorrectSubnetDialog(this).view;
        } else if(t == 23){
            view = new RetestDialog(this).view;
        }

        return view;    }

    @Override
    public void onResume() {
        super.onResume();

        // FLAG_DIM_BEHIND is set but with dimAmount 0, so the background is not darkened; any
        // failure getting the window is swallowed.
        if (dimBehind) {
            try {

                Window window = getDialog().getWindow();

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.dimAmount = 0.0f;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(layoutParams);

                window.setGravity(Gravity.CENTER);
            } catch (Exception ex) {
                String message = "Failed to initialize dialog box: " + ex.toString();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * The removal and the show are separate transactions committed in that order, so a fragment
     * with the same tag is replaced, not stacked. An IllegalStateException, such as one thrown
     * after state is saved, means the dialog just does not appear.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            //remove the dialog with tag from the fragment manager (if it exists)
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag(tag);

            if (prev != null)
            {
                transaction.remove(prev);
            }
            transaction.commit();

            super.show(manager, tag);
        } catch (IllegalStateException ex) {
            String message = "Problem showing dialog box " + ex.toString();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        //need to check for null, since not all msg dialog boxes are created with callback
        try {
            // -255 tells the callback that the dialog closed without confirmation.
            if (dismissListener != null && !confirmed)
                dismissListener.onResult(-255);
            if (checkBox != null) {
                if (checkBox.isChecked() && showOnce) {
                    // Writes through AccountManager's shared editor, and commit() saves at once.
                    AccountManager.instance.prefsEditor.putBoolean("canShowEventPopUp", false);
                    AccountManager.instance.prefsEditor.commit();
                }
            }

            // Removes the fragment tagged "dialog" whatever tag this dialog was shown with; no
            // fragment manager means the fragment is detached and nothing is removed.
            FragmentTransaction transaction = getFragmentManager() != null ? getFragmentManager().beginTransaction() : null;
            Fragment prev = transaction != null ? getFragmentManager().findFragmentByTag("dialog") : null;
            if (prev != null)
            {
                transaction.remove(prev);
                transaction.commit();
            }
        } catch (IllegalStateException ex) {
            String message = "Problem dismissing dialog box " + ex.toString();
        }
        // Called after the try, so the base dismissal runs even when cleanup threw
        // IllegalStateException.
        super.onDismiss(dialog);
    }

}
