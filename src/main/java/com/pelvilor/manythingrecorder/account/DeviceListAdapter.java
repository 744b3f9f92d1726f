/*
 * Renders DeviceAccount entries as rows of layout_3rd_party_device_element, laid out one of two
 * ways depending on viewMode. getView reuses recycled rows through a ViewHolder kept in the view
 * tag and loads each device's thumbnail through the shared image loader. It then sets the texts,
 * fonts, colors and visibilities the chosen mode depends on. In mode 0 a row shows install state
 * and, once installed, opens the matching camera stream. In mode 1 a Switch writes straight into
 * the device's isSelected flag. viewMode is read on every bind, so rows already bound keep their
 * old layout until they are bound again.
 */
package com.pelvilor.manythingrecorder.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.ActivitySelectUser;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public final class DeviceListAdapter extends BaseAdapter {
    /**
     * 0 selects the install-state layout and 1 the selection layout; any other value leaves a row
     * as inflated or as last bound, because getView then only loads the image.
     */
    public int viewMode = 0;
    /**
     * Each adapter instance loads its three typefaces from app assets when it is constructed, so
     * the application context must already be available then.
     */
    Typeface fontMedium = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans500/MuseoSans500.otf");
    Typeface fontLight = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans300/MuseoSans300.otf");
    Typeface fontThin = Typeface.createFromAsset(PelvilorApplication.getAppContext().getAssets(), "fonts/MuseoSans100/MuseoSans100.otf");
    private BaseActivity activity;
    private ArrayList<DeviceAccount> devices;
    private LayoutInflater inflater;

    public DeviceListAdapter(BaseActivity activity, ArrayList<DeviceAccount> devices) {
        this.activity = activity;
        this.devices = devices;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * A null list shows as empty; getItem and getView do not check for null and rely on the
     * framework asking only for indexes below this count.
     */
    public final int getCount() {
        if (this.devices == null) {
            return 0;
        }
        return this.devices.size();
    }

    public final Object getItem(int i) {
        return this.devices.get(i);
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    public final long getItemId(int i) {
        return 0;
    }

    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        final DeviceAccount deviceAccount = this.devices.get(i);
        // Only a freshly inflated row looks up its child views; a recycled row gets them back from
        // the tag set below, which saves a findViewById pass on each bind.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.layout_3rd_party_device_element, null);
            viewHolder.manufacturer = (TextView) view.findViewById(R.id.manufacturer);
            viewHolder.model = (TextView) view.findViewById(R.id.model);
            viewHolder.serialNumber = (TextView) view.findViewById(R.id.serialNumber);
            viewHolder.picture = (ImageView) view.findViewById(R.id.devicePicture);
            viewHolder.progressText = (TextView) view.findViewById(R.id.progress);
            viewHolder.installText = (TextView) view.findViewById(R.id.tapToInstall);
            viewHolder.reinstallText = (TextView) view.findViewById(R.id.reinstall);
            viewHolder.viewText = (TextView) view.findViewById(R.id.view);
            viewHolder.touchZone = (LinearLayout) view.findViewById(R.id.viewButtonTouchZone);
            viewHolder.cloudImage = (ImageView) view.findViewById(R.id.cloudImageView2);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            viewHolder.toggle = (Switch) view.findViewById(R.id.toggle);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The thumbnail URI is pushToken, which parseResponse fills from image_url_thumb. An empty
        // URI or a failed load shows the nocamera drawable, and the request carries the provider's
        // headers and is cached in memory and on disk.
        ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageForEmptyUri(R.drawable.nocamera);
        optionsBuilder.showImageOnFail(R.drawable.nocamera);
        optionsBuilder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
        optionsBuilder.delayBeforeLoading(0);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        imageLoader.displayImage(deviceAccount.pushToken, viewHolder.picture, optionsBuilder.build());
        if (viewMode == 0) {
            viewHolder.manufacturer.setText(deviceAccount.storagePath);
            viewHolder.manufacturer.setTypeface(fontMedium);
            viewHolder.model.setText(deviceAccount.ddnsHost);
            // When the model field is empty, the trimmed device name takes its place, e.g.
            // ddnsHost "" and deviceName " Cam 2 " show "Cam 2"; a null ddnsHost would throw
            // NullPointerException here.
            if (deviceAccount.ddnsHost.equals("") && !deviceAccount.deviceName.equals("")) {
                viewHolder.model.setText(deviceAccount.deviceName.trim());
            }
            viewHolder.model.setTypeface(fontMedium);
            viewHolder.serialNumber.setText(AppUtils.getStringOrEmpty(activity, R.string.serial_no) + ": " + deviceAccount.hostAddress);
            viewHolder.serialNumber.setTypeface(fontThin);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressText.setVisibility(View.GONE);
            viewHolder.reinstallText.setVisibility(View.GONE);
            viewHolder.progressBar.setMax(100);
            viewHolder.installText.setTypeface(fontThin);
            viewHolder.viewText.setTypeface(fontThin);
            // frameRate is read as a percentage against the bar maximum of 100. A value of 100
            // shows the installed state and 0 shows the not-started state. Any other value shows
            // the bar, e.g. 40 fills it to 40 of 100, with wifiSsid as its label.
            if (deviceAccount.frameRate == 100) {
                viewHolder.installText.setVisibility(View.VISIBLE);
                viewHolder.progressText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                if (deviceAccount.minAppVersion != null) {
                    // Only the part before the first space of minAppVersion is compared, e.g.
                    // "2.3.1 beta" gives [2, 3, 1]; appVersion is cut at the first '-', so
                    // "2.4.0-rc1" gives 2, 4 and 0.
                    String[] minVersionParts = deviceAccount.minAppVersion.contains(" ") ? deviceAccount.minAppVersion.split(" ")[0].split("\\.") : deviceAccount.minAppVersion.split("\\.");
                    String[] appVersionParts = deviceAccount.appVersion.split("-")[0].split("\\.");
                    // appVersion must have at least three numeric dot-separated parts before any
                    // '-', or the indexing or parseInt throws here; when the check fails, the row
                    // offers the update and hides the view button.
                    if (!AppUtils.isVersionAtLeast(Integer.parseInt(appVersionParts[0]), Integer.parseInt(appVersionParts[1]), Integer.parseInt(appVersionParts[2]), minVersionParts)) {
                        viewHolder.installText.setText(AppUtils.getStringOrEmpty(activity, R.string.update_available_tap_install));
                        viewHolder.viewText.setVisibility(View.GONE);
                        viewHolder.touchZone.setVisibility(View.GONE);
                    } else {
                        viewHolder.installText.setText(AppUtils.getStringOrEmpty(activity, R.string.installed));
                        viewHolder.viewText.setVisibility(View.VISIBLE);
                        viewHolder.touchZone.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no minimum version, the row counts as installed and also offers a
                    // reinstall.
                    viewHolder.installText.setText(AppUtils.getStringOrEmpty(activity, R.string.installed));
                    viewHolder.viewText.setVisibility(View.VISIBLE);
                    viewHolder.touchZone.setVisibility(View.VISIBLE);
                    viewHolder.reinstallText.setVisibility(View.VISIBLE);
                    viewHolder.reinstallText.setText(AppUtils.getStringOrEmpty(activity, R.string.reinstall));
                }
                viewHolder.installText.setTextColor(Color.parseColor("#a1ba3a"));
                // The listener is set again on every bind, so a recycled row opens the device it
                // now shows. The other branches hide touchZone, so a listener left over from an
                // earlier device cannot be reached there.
                viewHolder.touchZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Matches cameras whose info equals the row's phoneId, the long serial
                        // from the server reply; every match, not only the first, sets the current
                        // group and starts both activities.
                        for (int i = 0; i < AccountManager.instance.cameras.size(); i++) {
                            Device device = AccountManager.instance.cameras.get(i);
                            if (device.info.equals(deviceAccount.phoneId)) {
                                BaseActivity.setCurrentGroup(device);
                                activity.startActivityInternal(new Intent(activity, ActivitySelectUser.class), true);
                                activity.startActivity(new Intent(activity, ActivityCoverFlowStream.class));
                            }
                        }
                    }
                });
            } else if (deviceAccount.frameRate == 0) {
                // isRecording holds the server's "supported" flag, so a device at 0 is either
                // offered for install or marked unsupported.
                if (deviceAccount.isRecording) {
                    viewHolder.installText.setText(AppUtils.getStringOrEmpty(activity, R.string.tap_to_install));
                    viewHolder.installText.setTextColor(activity.getResources().getColor(R.color.pelvilor_orange));
                } else {
                    viewHolder.installText.setText(AppUtils.getStringOrEmpty(activity, R.string.unsupported));
                    viewHolder.installText.setTextColor(activity.getResources().getColor(R.color.black));
                }
                viewHolder.installText.setVisibility(View.VISIBLE);
                viewHolder.progressText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.viewText.setVisibility(View.GONE);
                viewHolder.touchZone.setVisibility(View.GONE);
            } else {
                viewHolder.installText.setVisibility(View.GONE);
                viewHolder.progressText.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressText.setText(deviceAccount.wifiSsid);
                viewHolder.progressBar.setProgress(deviceAccount.frameRate);
                viewHolder.viewText.setVisibility(View.GONE);
                viewHolder.touchZone.setVisibility(View.GONE);
            }
        } else if (viewMode == 1) {
            viewHolder.manufacturer.setText(deviceAccount.model2);
            viewHolder.manufacturer.setTypeface(fontMedium);
            viewHolder.serialNumber.setText(AppUtils.getStringOrEmpty(activity, R.string.serial_no) + " " + deviceAccount.hostAddress);
            viewHolder.serialNumber.setTypeface(fontThin);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressText.setVisibility(View.GONE);
            viewHolder.installText.setTypeface(fontThin);
            viewHolder.viewText.setVisibility(View.GONE);
            viewHolder.cloudImage.setVisibility(View.GONE);
            // The selection switch appears only for devices with isRegistered set; the others show
            // a not-installed label instead.
            if (deviceAccount.isRegistered) {
                viewHolder.toggle.setVisibility(View.VISIBLE);
                viewHolder.toggle.setFocusable(false);
                viewHolder.installText.setVisibility(View.GONE);
            } else {
                viewHolder.toggle.setVisibility(View.GONE);
                viewHolder.installText.setVisibility(View.VISIBLE);
                viewHolder.installText.setText(AppUtils.getStringOrEmpty(activity, R.string.not_installed));
                viewHolder.installText.setTextColor(-16777216);
            }
            // The old listener is removed before setChecked, so restoring a recycled row's state
            // does not write into the previous device's isSelected through that stale listener.
            viewHolder.toggle.setOnCheckedChangeListener(null);
            if (deviceAccount.isSelected) {
                viewHolder.toggle.setChecked(true);
            } else {
                viewHolder.toggle.setChecked(false);
            }
            // A new listener bound to this row's device keeps isSelected in step with the switch;
            // nothing else is notified of the change.
            viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    deviceAccount.isSelected = isChecked;
                }
            });
        }
        return view;
    }

    /**
     * Caches one row's child views; one instance is stored as the tag of each inflated row.
     */
    private final class ViewHolder {
        ImageView picture;
        TextView manufacturer;
        TextView model;
        TextView serialNumber;
        TextView progressText;
        TextView installText;
        TextView reinstallText;
        TextView viewText;
        ImageView cloudImage;
        ProgressBar progressBar;
        LinearLayout touchZone;
        Switch toggle;
    }
}
