/*
 * Hosts one alert-rules fragment chosen by the "RootScreen" intent extra: 0 shows the rule list, 1
 * shows the trigger list, and any other value leaves only the header. Both fragments get the host
 * controller before being shown. As an AlertRulesListener it can be asked to open the live view,
 * which replaces this screen.
 */
package com.pelvilor.manythingviewer.Activities.AlertRules;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import app.shared.util.Utils;
import app.shared.viewer.activities.alertrules.AlertRulesListener;
import app.shared.viewer.activities.alertrules.fragments.list.AlertRuleListFragment;
import app.shared.viewer.activities.alertrules.fragments.trigger.AlertTriggerFragment;
import app.shared.viewer.core.ui.base.FragmentHostActivity;
import app.shared.viewer.views.HeaderBar;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

public class AlertRulesActivity extends FragmentHostActivity implements AlertRulesListener {

    public int rootScreen = 0;
    public HeaderBar header;

    public void showRuleList() {
        AlertRuleListFragment fragment = new AlertRuleListFragment();

        // The launching intent must carry the "RuleList" parcelable list; its contents replace
        // whatever the new fragment's rules list holds.
        ArrayList RulePack = getIntent().getParcelableArrayListExtra("RuleList");
        fragment.rules.clear();
        fragment.rules.addAll(RulePack);
        // The controller is assigned before showFragment so the fragment has it once it is
        // attached.
        fragment.controller = getHostController();

        AlertRulesActivity.this.showFragment(fragment);
    }


    public void showTriggerList() {
        AlertTriggerFragment fragment = new AlertTriggerFragment();
        fragment.controller = getHostController();
        AlertRulesActivity.this.showFragment(fragment);
    }

    @Override
    public void openLiveView()
    {
        Intent stream = new Intent(this, ActivityCoverFlowStream.class);
        startActivity(stream);
        // finish() removes this screen, so backing out of the live view does not return here.
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert_rules);

        rootScreen = getIntent().getIntExtra("RootScreen", 0);

        header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);

        header.setMode(0);

        // The default title is set before the switch, so an unknown RootScreen value keeps the
        // alert rules title.
        header.titleView.setText(Utils.getString(PelvilorApplication.appContext,R.string.alert_rules));

        switch (rootScreen)
        {
            case 0:
                header.titleView.setText(Utils.getString(PelvilorApplication.appContext,R.string.alert_rules));
                showRuleList();
            break;

            case 1:
                header.titleView.setText(Utils.getString(PelvilorApplication.appContext,R.string.alert_trigger));
                showTriggerList();
            break;

            default:
            break;
        }
    }
}
