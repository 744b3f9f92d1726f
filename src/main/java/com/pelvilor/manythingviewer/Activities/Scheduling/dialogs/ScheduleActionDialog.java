/*
 * Lets the user choose start or stop for a schedule entry using two radio buttons from a custom
 * layout. The code keeps the two buttons mutually exclusive by hand. onCreateView must assign the
 * radios and okButtonHolder before the change listener can run, because that listener uses both.
 * Any change sets settingsChanged and brightens the OK holder. ScheduleActionSaveListener reads
 * that flag and the start radio when OK is tapped. The title depends on the "category" argument.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public final class ScheduleActionDialog extends DialogFragment {
    private RadioButton startRadio;
    private RadioButton stopRadio;
    /**
     * Package-private so ScheduleActionSaveListener can read it; it stays false until a radio
     * changes state, and until then OK taps are ignored.
     */
    boolean settingsChanged;
    private LinearLayout okButtonHolder;

    /**
     * Whichever radio fired, the other is cleared, so at most one is checked afterwards. Any state
     * change, including one that unchecks a button, counts as a change of settings.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // detach so that unchecking the other button does not re-enter this listener
            startRadio.setOnCheckedChangeListener(null);
            stopRadio.setOnCheckedChangeListener(null);
            if(buttonView.getId() == R.id.startCheckBox){
                stopRadio.setChecked(false);
            } else if(buttonView.getId() == R.id.stopCheckBox){
                startRadio.setChecked(false);
            }
            settingsChanged = true;
            // Full opacity shows the user that OK will now act, as opposed to the 0.2 set in
            // onCreateView.
            okButtonHolder.setAlpha(1f);
            // Restores the listeners detached above, so the next user tap is handled again.
            attachCheckListeners();
        }
    };

    private View.OnClickListener okClickListener = new ScheduleActionSaveListener(this);
    private View.OnClickListener cancelClickListener = new ScheduleActionCancelListener(this);
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_dialog_box_scheduling_action_settings, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView startText = (TextView) rootView.findViewById(R.id.startText);
        TextView stopText = (TextView) rootView.findViewById(R.id.stopText);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.cancelButton);
        TextView okButton = (TextView) rootView.findViewById(R.id.okButton);

        LinearLayout cancelButtonHolder = (LinearLayout) rootView.findViewById(R.id.cancelButtonHolder);
        okButtonHolder = (LinearLayout) rootView.findViewById(R.id.okButtonHolder);

        title.setTypeface(AppUtils.getTypefaceForStyle(2));
        startText.setTypeface(AppUtils.getTypefaceForStyle(0));
        stopText.setTypeface(AppUtils.getTypefaceForStyle(0));
        okButton.setTypeface(AppUtils.getTypefaceForStyle(0));
        cancelButton.setTypeface(AppUtils.getTypefaceForStyle(0));

        okButtonHolder.setOnClickListener(okClickListener);
        // OK starts dimmed to 0.2; its click listener is still attached, but the save listener
        // does nothing while settingsChanged is false.
        okButtonHolder.setAlpha(0.2f);

        cancelButtonHolder.setOnClickListener(cancelClickListener);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        startRadio = (RadioButton) rootView.findViewById(R.id.startCheckBox);
        stopRadio = (RadioButton) rootView.findViewById(R.id.stopCheckBox);
        // Both radios are cleared before any listener is attached, so this reset neither marks
        // settings changed nor brightens OK.
        startRadio.setChecked(false);
        stopRadio.setChecked(false);

        attachCheckListeners();

        // "r" selects the camera schedule title; any other value, or a missing category, selects
        // the new entry title. getArguments() must not be null here.
        String category = getArguments().getString("category");
        if(category != null) {
            if (category.equals("r")) {
                title.setText(getString(R.string.camera_schedule));
            }else{
                title.setText(getString(R.string.add_new_schedule_entry));
            }
        } else {
            title.setText(getString(R.string.add_new_schedule_entry));
        }

        return rootView;
    }

    /**
     * Called once during setup and again at the end of each change, because the change listener
     * detaches itself while it updates the radios.
     */
    private void attachCheckListeners() {
        startRadio.setOnCheckedChangeListener(checkedListener);
        stopRadio.setOnCheckedChangeListener(checkedListener);
    }


}
