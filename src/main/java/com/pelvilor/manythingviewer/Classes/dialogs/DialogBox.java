/*
 * Base for the dialog bodies that a MessageDialog shows. The constructor takes the inflater,
 * container and dismiss listener from that fragment and then calls the subclass's inflateContent
 * to build the views. Subclasses use the protected helpers to set the fragment's confirmed,
 * cancelable, dimBehind and checkBox state.
 */
package com.pelvilor.manythingviewer.Classes.dialogs;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

public abstract class DialogBox {
    MessageDialog fragment;
    MessageDialog.DismissCallback listener;
    ViewGroup container;
    LayoutInflater inflater;
    int layoutRes;
    /**
     * Field initializers run before the constructor body, so these fonts are loaded by the time
     * inflateContent is called; each instance loads its own copies from the app assets.
     */
    Typeface lightFont = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
    Typeface thinFont = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
    Typeface mediumFont = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
    public View view;
    TextView titleView;
    TextView contentView;

    public DialogBox(int i, MessageDialog messageDialog) {
        this.inflater = messageDialog.inflater;
        this.container = messageDialog.container;
        this.listener = messageDialog.dismissListener;
        this.layoutRes = i;
        this.fragment = messageDialog;
        // inflateContent runs inside this constructor, before any field initializer a subclass
        // might declare has run.
        inflateContent();
    }

    protected abstract void inflateContent();

    protected final void markDismissed() {
        this.fragment.confirmed = true;
    }

    protected final void setCancelableFlag(boolean z) {
        this.fragment.setCancelable(z);
    }

    protected final void markFlagged() {
        this.fragment.dimBehind = true;
    }

    protected final void setCheckBox(CheckBox checkBox) {
        this.fragment.checkBox = checkBox;
    }
}
