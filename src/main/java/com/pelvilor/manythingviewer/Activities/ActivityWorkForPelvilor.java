/*
 * Shows a static page about working with the company: a titled header, four text blocks in a light
 * font and an underlined "more info" link. Setup runs only when enforcePortraitIfRequired reports
 * no redirect. The link opens ActivityWebScreens with "type" 10 in its extras.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

public class ActivityWorkForPelvilor extends ActivityPelvilorActivity {
    private final String TAG = ActivityWorkForPelvilor.class.getSimpleName();
    private HeaderBar header;
    private TextView lookingForPeopleText;
    private TextView supplyEquipmentText;
    private TextView findCustomersText;
    private TextView recurringText;
    private TextView moreInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate; a true result skips all view setup, so every view field
        // stays null.
        boolean redirected = enforcePortraitIfRequired();
        super.onCreate(savedInstanceState);
        if(!redirected) {
            setContentView(R.layout.activity_work_for_pelvilor);

            // Both faces are loaded from assets on each creation: the medium one for the link, the
            // light one for the body text.
            final Typeface muSanMedium = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
            final Typeface muSanLight = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");

            header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
            header.setCenterTextVisibility(TextView.VISIBLE);
            header.centerText.setText(AppUtils.getStringOrEmpty(this, R.string.work_for_pelvilor));

            lookingForPeopleText = (TextView) findViewById(R.id.we_are_looking_for_people);
            supplyEquipmentText = (TextView) findViewById(R.id.we_supply_equipment);
            findCustomersText = (TextView) findViewById(R.id.you_find_customers);
            recurringText = (TextView) findViewById(R.id.you_generate_recurring);
            moreInfo = (TextView) findViewById(R.id.more_info);

            // ORs in the underline flag so the paint flags already set are kept.
            moreInfo.setPaintFlags(moreInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            lookingForPeopleText.setTypeface(muSanLight);
            supplyEquipmentText.setTypeface(muSanLight);
            findCustomersText.setTypeface(muSanLight);
            recurringText.setTypeface(muSanLight);
            moreInfo.setTypeface(muSanMedium);

            // Each tap starts a new ActivityWebScreens; the "type" extra tells that screen what to
            // show.
            moreInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ActivityWorkForPelvilor.this,
                            ActivityWebScreens.class).putExtra("type", 10));
                }
            });
        }
    }

}
