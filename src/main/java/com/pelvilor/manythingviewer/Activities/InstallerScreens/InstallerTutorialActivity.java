/*
 * Hosts a five-page swipeable installer tutorial with dot indicators under a custom header. The
 * pager adapter builds the page fragments and keeps references to the two pages that embed video.
 * The page-change listener uses those references to stop any playing video whenever the user moves
 * to another page. A skip link, like the last page's continue button, records that the tutorial
 * was viewed and opens the function-selection screen. Two public methods open a streaming URL in
 * the full-screen video player, but only when a network connection is up.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.pelvilor.manythingviewer.Activities.ActivitySelectFunction;
import com.pelvilor.manythingviewer.Activities.ActivityVideoPlayer;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;

public class InstallerTutorialActivity extends FragmentActivity
{
    /**
     * Must match the positions handled in TutorialPagerAdapter.getItem, which covers 0 to 4; a larger
     * count would repeat Page1 for the extra positions.
     */
    private final int pageCount = 5;
    /**
     * Set by the adapter when it builds page two and read by the page-change listener; it stays
     * null until that page has been created, which the listener checks before use.
     */
    private TutorialFragment page2Fragment;
    private TutorialFragment page3Fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getActionBar returns null when the window has no action bar, so the home-as-up call is
        // guarded.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_installer_tutorial);

        // Set the custom header bar
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        if (headerBar.backButtonHolder != null)
            headerBar.backButtonHolder.setVisibility(View.INVISIBLE);
        headerBar.setCenterTextVisibility(View.VISIBLE);
        if (headerBar.centerText != null)
            headerBar.centerText.setText("Installer Intro");

        ViewPager viewPager = (ViewPager) findViewById(R.id.installerTutorialViewPager);
        TabLayout tabLayoutDots = (TabLayout) findViewById(R.id.tabLayoutDots);

        // The adapter is set before setupWithViewPager so the tab layout can create one dot per
        // page, five here.
        viewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayoutDots.setupWithViewPager(viewPager);

        TextView skipText = (TextView) findViewById(R.id.skipTextView);
        // ORs in the underline flag so the paint flags already on the view are kept.
        skipText.setPaintFlags(skipText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skipText.setOnClickListener(skipClickListener);
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public final void onPageScrollStateChanged(int position)
        {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public final void onPageSelected(int position)
        {
            if (page2Fragment != null)
                page2Fragment.pauseVideo();

            if (page3Fragment != null)
                page3Fragment.pauseVideo();
        }
    };

    /**
     * Passes the first tutorial stream to ActivityVideoPlayer under the "url" extra; when offline
     * the tap is silently ignored.
     */
    public void playVideo1(View view)
    {
        if (isNetworkAvailable())
        {
            String url = "https://cdn.videoapp.example/tutorials/partner-programme/partner.m3u8";

            Intent intent = new Intent(InstallerTutorialActivity.this, ActivityVideoPlayer.class);
            intent.putExtra("url", url);

            startActivity(intent);

        }
    }

   /**
    * Same as playVideo1 but for the second stream, the one page three embeds.
    */
   public void playVideo2(View view)
    {
        if (isNetworkAvailable())
        {
            String url = "https://cdn.videoapp.example/tutorials/hikvision/hikvision.m3u8";

            Intent intent = new Intent(InstallerTutorialActivity.this, ActivityVideoPlayer.class);
            intent.putExtra("url", url);

            startActivity(intent);

        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so both the null check
     * and isConnected must pass for the result to be true.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private View.OnClickListener skipClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            // Marks the tutorial as viewed before starting the next screen; this handler does not
            // call finish.
            InstallerTutorialActivity activity = InstallerTutorialActivity.this;
            TutorialTextUtils.markTutorialViewed();
            activity.startActivity(new Intent(activity, ActivitySelectFunction.class));
        }
    };

    /**
     * FragmentPagerAdapter first looks for an existing fragment for a position in the fragment
     * manager, so getItem runs only when that position has no fragment yet.
     */
    private final class TutorialPagerAdapter extends FragmentPagerAdapter
    {
        TutorialPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final int getCount()
        {
            return pageCount;
        }

        @Override
        public final Fragment getItem(int position)
        {
            TutorialFragment fragment;
            // Positions 1 and 2 are the video pages, so their instances are remembered for the
            // page-change listener; 3 and 4 return at once because they hold no video.
            switch (position)
            {
                case 1:
                    fragment = Page2Fragment.newInstance();
                    page2Fragment = fragment;
                    break;
                case 2:
                    fragment = Page3Fragment.newInstance();
                    page3Fragment = fragment;
                    break;
                case 3:
                    return Page4Fragment.newInstance();
                case 4:
                    return Page5Fragment.newInstance();
                default:
                    return Page1Fragment.newInstance();
            }

            return fragment;
        }
    }
}
