/*
 * Shows a five-page tutorial in a ViewPager, with a TabLayout of dots bound to the pager. The back
 * key steps one page back and only leaves the activity from the first page. The skip link chooses
 * the next screen from the stored SITE_SURVEY_SSID preference. With no stored value it opens the
 * site survey and finishes the tutorial. With a stored value it opens IP camera discovery with
 * LAUNCH_FLAG and keeps the tutorial on the back stack.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.TutorialStep1Fragment;
import com.pelvilor.manythingviewer.Classes.TutorialStep2Fragment;
import com.pelvilor.manythingviewer.Classes.TutorialStep3Fragment;
import com.pelvilor.manythingviewer.Classes.TutorialStep4Fragment;
import com.pelvilor.manythingviewer.Classes.TutorialStep5Fragment;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityAddIPCameraTutorial extends FragmentActivity
{
    private ViewPager pager;
    private android.support.v4.view.PagerAdapter pagerAdapter;
    private HeaderBar header;
    private TextView skipTextView;

    /**
     * The result is read from AccountManager.instance.prefs at click time, so a site survey
     * finished after this activity opened is taken into account.
     */
    private View.OnClickListener skipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            SharedPreferences prefs = AccountManager.instance.prefs;

            // Check if we need to run site survey
            String wifiDevice = prefs.getString("SITE_SURVEY_SSID", null);
            // getString returns the default null only when the key was never stored.
            if (wifiDevice == null)
            {
                Intent myIntent = new Intent(ActivityAddIPCameraTutorial.this, ActivitySiteSurvey.class);
                startActivity(myIntent);
                // Only this branch finishes the tutorial, so back from the site survey does not
                // return here. The discovery branch keeps the tutorial underneath.
                finish();
            }
            else
            {
                Intent myIntent = new Intent(ActivityAddIPCameraTutorial.this, ActivityIPCameraDiscovery.class);
                myIntent.putExtra("LAUNCH_FLAG", true);
                startActivity(myIntent);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedinstance)
    {
        super.onCreate(savedinstance);

        setContentView(R.layout.activity_add_ip_camera_tutorial);

        // Of the two fonts loaded from assets, the 300 weight is the one applied to the skip link.
        Typeface musei500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
        Typeface musei300 = Typeface.createFromAsset(getAssets(),"fonts/MuseoSans300/MuseoSans300.otf");

        header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        header.setCenterTextVisibility(View.VISIBLE);

        header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.tutorial));

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // setupWithViewPager creates one tab per adapter page, which gives five dots that follow
        // the pager position.
        tabLayout.setupWithViewPager(pager);

        skipTextView = (TextView) findViewById(R.id.skipTextView);

        skipTextView.setTypeface(musei300);
        // OR-ing the underline flag keeps the paint flags already set on the view.
        skipTextView.setPaintFlags(skipTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        skipTextView.setOnClickListener(skipClickListener);
    }

    /**
     * On page 0 the default back behavior runs. On any later page it moves one page back, so from
     * page 3 the back key goes to page 2.
     */
    public void onBackPressed()
    {
        if (pager.getCurrentItem() == 0) {

            super.onBackPressed();

        } else {

            pager.setCurrentItem(pager.getCurrentItem() - 1);

        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager and calls getItem only
     * for a position that has no fragment yet.
     */
    private final class TutorialPagerAdapter extends FragmentPagerAdapter
    {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the pages built in getItem(). Index 4 and any higher index fall through to step
            // 5.
            return 5;
        }

        /**
         * Maps the positions 0 to 3 to steps 1 to 4. Every other index gets step 5, so getItem
         * never returns null.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            if (i == 0)
            {
                fragment = new TutorialStep1Fragment();
            }
            else if (i == 1)
            {
                fragment = new TutorialStep2Fragment();
            }
            else if (i == 2)
            {
                fragment = new TutorialStep3Fragment();
            }
            else if (i == 3)
            {
                fragment = new TutorialStep4Fragment();
            }
            else
            {
                fragment = new TutorialStep5Fragment();
            }

            return fragment;
        }

    }




}
