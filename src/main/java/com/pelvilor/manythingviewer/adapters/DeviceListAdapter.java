/*
 * Binds a list of Device objects to cards in a RecyclerView and lets the user reorder them by
 * dragging. Each device's slot is its view type: slot 1 builds a footer holder, and every other
 * slot builds a device card. viewMode picks the card style. In modes 0 and 1 the name and status
 * trade places and the battery views are shown or hidden; mode 2 gives a compact card without
 * bars. editMode shows the move and remove controls. Taps are reported through deviceListener,
 * which may be null, and moves are written straight back to each device's saved position.
 */
package com.pelvilor.manythingviewer.adapters;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.CameraController;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.Classes.DeviceSettingsSync;
import com.pelvilor.manythingviewer.Classes.ImageLoaderProvider;
import com.pelvilor.manythingviewer.Classes.MTHGImageView;
import com.pelvilor.manythingviewer.Classes.MessageDialog;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {
    private static final String TAG = DeviceListAdapter.class.getSimpleName();
    private final ArrayList<Device> devices;
    final BaseActivity activity;
    private final int minColumns = 2;
    private final int columnCount = minColumns + 3;
    /**
     * 0 puts the name on top with battery views; 1 puts the status on top and hides the battery
     * views; 2 is the compact style. Read at bind time, so the list must be rebound after a
     * change.
     */
    public int viewMode = 0;
    /**
     * When true, each bound card shows its move and remove controls and gets a remove-button
     * handler.
     */
    public boolean editMode;
    /**
     * Callbacks for card taps, long presses and removal; each call site checks for a null listener
     * first.
     */
    public interface DeviceListListener {
        public void onDeviceClicked(Device device);
        public void onRemoveButtonClicked(int index);
        public void onDeviceLongClicked();
        public void onDeviceRemoved();
    }
    public DeviceListListener deviceListener;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseDeviceViewHolder holder;
        // The viewType is the device's slot from getItemViewType, so any slot other than 1 gets a
        // device card.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.layout_device_item, null);
            holder = new DeviceViewHolder(view);
        }
        else if (viewType == 1) {
            View view = inflater.inflate(R.layout.footer, null);
            holder = new FooterViewHolder(view);
        }
        else {
            View view = inflater.inflate(R.layout.layout_device_item, null);
            holder = new DeviceViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        BaseDeviceViewHolder baseHolder = ((BaseDeviceViewHolder) holder);
        if (baseHolder instanceof DeviceListAdapter.DeviceViewHolder) {
            final DeviceViewHolder deviceViewHolder = ((DeviceViewHolder) baseHolder);
            // Captured by every handler set below, so a tap acts on the device bound here, even if
            // the holder has since moved.
            final Device device = devices.get(position);
            deviceViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deviceListener != null) {
                        deviceListener.onDeviceClicked(device);
                    }
                }
            });
            deviceViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (deviceListener != null) {
                        deviceListener.onDeviceLongClicked();
                    }
                    // Returning false leaves the long press unconsumed, so the view's own handling
                    // continues after the listener is told.
                    return false;
                }
            });
            deviceViewHolder.container.setLongClickable(true);
            // Hidden on every bind; the image loader callbacks below show it again while a
            // thumbnail downloads.
            deviceViewHolder.progressBar.setVisibility(View.GONE);
            deviceViewHolder.batteryPercentText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
            // Mode 1 swaps the roles of the two text views compared with mode 0: the status text
            // goes into nameText and the sort key into stateText.
            if (viewMode == 1) {
                deviceViewHolder.plugImage.setVisibility(View.GONE);
                deviceViewHolder.batteryImage.setVisibility(View.GONE);
                deviceViewHolder.batteryPercentText.setVisibility(View.GONE);
                deviceViewHolder.nameText.setAllCaps(true);
                deviceViewHolder.stateText.setAllCaps(false);
                deviceViewHolder.stateText.setText(AccountManager.truncate(device.sortKey, 24));
                // A connected device shows the this-device text whatever its status; a null status
                // shows the loading text, and any status not listed falls through to
                // Device.statusText.
                if (device.connected) {
                    deviceViewHolder.nameText.setText(R.string.this_device);
                    deviceViewHolder.nameText.setAllCaps(false);
                }
                else if (device.status == null) {
                    deviceViewHolder.nameText.setText(R.string.loading___);
                }
                else if (device.status == Device.Status.UNKNOWN) {
                    deviceViewHolder.nameText.setText(R.string.offline);
                }
                else if (device.status == Device.Status.STREAMINGDISABLED) {
                    deviceViewHolder.nameText.setText(R.string.live);
                }
                else if (device.status == Device.Status.LIVE) {
                    deviceViewHolder.nameText.setText(R.string.online);
                }
                else {
                    deviceViewHolder.nameText.setText(Device.statusText(device.status));
                }
            }
            else if (viewMode == 0) {
                deviceViewHolder.plugImage.setVisibility(View.VISIBLE);
                deviceViewHolder.batteryImage.setVisibility(View.VISIBLE);
                deviceViewHolder.batteryPercentText.setVisibility(View.VISIBLE);
                deviceViewHolder.stateText.setAllCaps(true);
                deviceViewHolder.nameText.setAllCaps(false);

                // The sort key is cut by AccountManager.truncate with a limit of 24.
                deviceViewHolder.nameText.setText(AccountManager.truncate(device.sortKey, 24));

                if (device.connected) {
                    deviceViewHolder.stateText.setText(R.string.this_device);
                    deviceViewHolder.stateText.setAllCaps(false);
                }
                else if (device.status == null) {
                    deviceViewHolder.stateText.setText(R.string.loading___);
                }
                else if (device.status == Device.Status.UNKNOWN) {
                    deviceViewHolder.stateText.setText(R.string.offline);
                }
                else if (device.status == Device.Status.STREAMINGDISABLED) {
                    deviceViewHolder.stateText.setText(R.string.live);
                }
                else if (device.status == Device.Status.LIVE) {
                    deviceViewHolder.stateText.setText(R.string.online);
                }
                else {
                    deviceViewHolder.stateText.setText(Device.statusText(device.status));
                }
            }
            if (viewMode == 0 || viewMode == 1) {
                // The 5 dp margin is converted to pixels and truncated to an int; at a density of
                // 2.0 it becomes 10 px on each side.
                float px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
                ((RelativeLayout.LayoutParams)deviceViewHolder.container.getLayoutParams()).setMargins((int)px, (int)px, (int)px, (int)px);
                deviceViewHolder.topBar.setVisibility(View.VISIBLE);
                deviceViewHolder.bottomBar.setVisibility(View.VISIBLE);
                deviceViewHolder.innerContainer.setBackgroundResource(R.drawable.pelvilor_button_shadow);
            }
            else if (viewMode == 2) {
                float px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
                ((RelativeLayout.LayoutParams)deviceViewHolder.container.getLayoutParams()).setMargins(1, 1, 1, 1);
                deviceViewHolder.topBar.setVisibility(View.GONE);
                deviceViewHolder.bottomBar.setVisibility(View.GONE);
                deviceViewHolder.innerContainer.setBackgroundResource(0);
            }

            if (editMode) {
                deviceViewHolder.moveRemoveContainer.setVisibility(View.VISIBLE);
                deviceViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deviceListener != null) {
                            // Looked up in BaseActivity's list, not this adapter's, at the tap, as a
                            // drag since the bind may have moved the device; -1 when it is not there.
                            final int index = BaseActivity.getGroups().indexOf(device);
                            deviceListener.onRemoveButtonClicked(index);
                            deviceListener.onDeviceRemoved();
                        }
                    }
                });
                deviceViewHolder.removeButton.setClickable(true);
            }
            else {
                // INVISIBLE rather than GONE, so the controls keep their space and the card layout
                // does not shift when edit mode is toggled.
                deviceViewHolder.moveRemoveContainer.setVisibility(View.INVISIBLE);
            }

            AppUtils.updateBatteryViews(activity, deviceViewHolder.plugImage, deviceViewHolder.batteryImage, false, deviceViewHolder.batteryPercentText, device.battery, device.onMains, device.stalePower);
            String thumbUrl = null;
            // A thumbnail URL is built only when the device has a non-empty last thumb; otherwise
            // thumbUrl stays null and the loader shows the empty-URI image.
            if (device.lastThumb != null && device.lastThumb.isEmpty() == false) {
                String thisThumbUrl = device.motionThumbsKey + "/getthumb/" + device.deviceId + "/" + device.lastThumb + "/" + AccountManager.instance.authToken;
                thumbUrl = thisThumbUrl;
            }
            if (deviceViewHolder.thumbImage != null) {
                // The placeholder is reset when there is no URL or when this holder last showed a
                // different device, so a recycled card does not keep another device's picture;
                // rebinding the same device keeps its current image until the new one arrives.
                if (thumbUrl == null || (!device.deviceId.equals(deviceViewHolder.thumbKey))) {
                    int imageId = R.drawable.nocamera;
                    deviceViewHolder.thumbImage.setImageDrawable(activity.getResources().getDrawable(imageId));
                }
                // Records which device this holder now shows, for the check above on the next
                // bind.
                deviceViewHolder.thumbKey = device.deviceId;
                ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();
                MTHGImageView img = (MTHGImageView) deviceViewHolder.thumbImage;
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageForEmptyUri(R.drawable.nocamera);
                builder.showImageOnFail(R.drawable.nocamera);
                // Passes the request headers from ImageLoaderProvider to the downloader, and lets
                // the thumbnail be cached in memory and on disk.
                builder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
                builder.delayBeforeLoading(0);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                DisplayImageOptions options = builder.build();
                // Each listener captures this holder, so the spinner shown at start is hidden on
                // either failure or completion.
                imageLoader.displayImage(thumbUrl, img, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        deviceViewHolder.progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        deviceViewHolder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        deviceViewHolder.progressBar.setVisibility(View.GONE);
                    }
                });
            }

            Device.applyVisibility(device, deviceViewHolder.settingsButton, View.VISIBLE);
            Device.applyVisibility(device, deviceViewHolder.cloudImage, View.VISIBLE);
            deviceViewHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logButtonClick("device_list_settings_b");
                    // Uses the device bound to this card, which stays correct after a drag moves it.
                    final Device clickedDevice = device;
                    // selected works as a guard: it is set before the work starts, which blocks
                    // repeated taps until the settings screen has opened, the offline dialog has
                    // been shown, or the sync has reported back.
                    if (clickedDevice.selected == false) {
                        // Makes this device the current one in BaseActivity before any settings
                        // screen opens, so the screen works on this device.
                        BaseActivity.setCurrentGroup(clickedDevice);
                        clickedDevice.selected = true;
                        if (clickedDevice != null) {
                            if (clickedDevice.connected) {
                                // A connected device opens the settings screen right away on menu
                                // screen 0 and clears the guard at once.
                                activity.startActivity(new Intent(activity, ActivitySettingsNew.class).putExtra("menuScreen", 0));
                                clickedDevice.selected = false;
                            } else if (clickedDevice.status == Device.Status.OFFLINE || clickedDevice.status == Device.Status.LOADING || clickedDevice.status == Device.Status.UNKNOWN) {
                                clickedDevice.selected = false;
                                String title = AppUtils.getStringOrEmpty(activity, R.string.device_offline);

                                DialogFragment dialog = MessageDialog.newInstance(AppUtils.getStringOrEmpty(PelvilorApplication.getAppContext(), R.string.device_offline), title, 4);
                                dialog.show(activity.getFragmentManager(), "dialog");
                            } else {
                                //Syncronize with device
                                new DeviceSettingsSync(clickedDevice, activity, new CameraController.CameraStatusListener() {
                                    @Override
                                    public void onSettingsChanged() {

                                    }

                                    @Override
                                    public void onModeChanged(boolean limitReached) {
                                        // The settings screen opens once the settings are loaded,
                                        // unless the camera limit stopped them; the guard is
                                        // cleared either way.
                                        if (limitReached == false) {
                                            activity.startActivity(new Intent(activity, ActivitySettingsNew.class).putExtra("menuScreen", 0));
                                        }
                                        clickedDevice.selected = false;
                                    }
                                }).requestSettings(true);
                            }
                        }
                    }
                }

            });
            // Enlarges the button's touch area through AppUtils, using the card's root view and
            // the value 75.
            AppUtils.expandTouchArea(deviceViewHolder.settingsButton.getRootView(), deviceViewHolder.settingsButton, 75);
            // Set after applyVisibility, so the cloud icon is invisible on every bound card
            // whatever that call chose.
            deviceViewHolder.cloudImage.setVisibility(View.INVISIBLE);
        }
        else if (baseHolder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder)baseHolder;
            // The footer text is hidden while AccountManager has no camera ids, and shown
            // otherwise.
            if (AccountManager.instance.cameraIds.size() == 0) {
                footerViewHolder.footerText.setVisibility(View.INVISIBLE);
            }
            else {
                footerViewHolder.footerText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A drag starts only on slot 0 cards, and only when the touch is outside the remove button.
     * The button's box is worked out relative to the card from both screen positions. For example,
     * if the card is at (0, 300) and a 48×48 button is at (600, 320), the box runs from 600 to 648
     * in x and from 20 to 68 in y. A touch at (620, 40) falls inside, so the drag is refused.
     */
    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        final int device_slot = devices.get(position).slot;
        if (device_slot == 0) {
            // The cast holds because slot 0 always gets a DeviceViewHolder in onCreateViewHolder.
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder)holder;
            View view = deviceViewHolder.itemView;
            View removeButton = deviceViewHolder.removeButton;
            int[] origin = new int[2];
            int[] removeOrigin = new int[2];
            view.getLocationOnScreen(origin);
            removeButton.getLocationOnScreen(removeOrigin);
            int left = removeOrigin[0] - origin[0];
            int top = removeOrigin[1] - origin[1];
            int right = left + removeButton.getWidth();
            int bottom = top + removeButton.getHeight();
            boolean insideX = x >= left && x <= right;
            boolean insideY = y >= top && y <= bottom;
            // Dragging may start anywhere except on the remove button
            if (!(insideX && insideY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the device at {@code fromPosition} to {@code toPosition} and saves the new order.
     *
     * @param fromPosition The source position of the element to move.
     * @param toPosition   The target position for the element.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            // Removing and then inserting shifts the items in between. For example, moving 0 to 2
            // in [A, B, C, F] gives [B, C, A, F].
            devices.add(toPosition,devices.remove(fromPosition));
            // Every device saves its new index after each step of the drag, and then the account's
            // camera order is re-sorted.
            for (Device device : devices) {
                device.savePosition(devices.indexOf(device));
            }
            AccountManager.instance.sortCameras();
        }
    }

    /**
     * Gets the view type at a specific position in the data set.
     * @param position The position in the data set.
     * @return The slot of the device at that position, used as the view type.
     */
    @Override
    public final int getItemViewType(int position) {
        // The slot decides which holder onCreateViewHolder builds.
        return devices.get(position).slot;
    }

    @Override
    public final int getItemCount() {
        return devices.size();
    }

    /**
     * Returns the ID for the device at {@code position}.
     * @param position The position of the device.
     * @return The ID of the device.
     */
    @Override
    public final long getItemId(int position) {
        // The serial must be a decimal number that fits in a long; Long.parseLong throws
        // NumberFormatException otherwise. Ids must also be unique, because stable ids are turned
        // on in the constructor.
        return Long.parseLong(devices.get(position).serial);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // For example, with 5 items the range is 0 to 3.
        return new ItemDraggableRange(0, devices.size() - 2); // can't drop at the footer
    }

    /**
     * Any position inside the draggable range takes a drop.
     */
    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    /**
     * Nothing to do at the start or end of a drag, because onMoveItem already saves the order at
     * each step.
     */
    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * The list is held by reference and reordered in place by drags; stable ids let RecyclerView
     * track cards by serial across changes.
     */
    public DeviceListAdapter(BaseActivity activity, ArrayList<Device> devices) {
        this.devices = devices;
        this.activity = activity;
        setHasStableIds(true);
    }

    //Holder class for each device list item
    public static class BaseDeviceViewHolder extends AbstractDraggableItemViewHolder {
        public BaseDeviceViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Holds the footer text, whose visibility is set on each bind, and sets the fonts of the two
     * clip chart labels once.
     */
    public static final class FooterViewHolder extends BaseDeviceViewHolder {
        public TextView footerText;
        public FooterViewHolder(View v) {
            super(v);
            footerText = (TextView) v.findViewById(R.id.footer_1);
            TextView clipChartText = (TextView) v.findViewById(R.id.clipChartText);
            TextView clipChartButtonText = (TextView) v.findViewById(R.id.clipChartButtonText);
            clipChartText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
            clipChartButtonText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
        }
    }
    /**
     * Looks up each child view once and sets its fonts; thumbKey holds the deviceId that was last
     * bound, or null before the first bind.
     */
    public static final class DeviceViewHolder extends BaseDeviceViewHolder {
        String thumbKey;
        TextView nameText, stateText;
        TextView idText, batteryPercentText;
        RelativeLayout container, topBar, bottomBar, innerContainer;
        ProgressBar progressBar;
        ImageView settingsButton;
        ImageView cloudImage, plugImage, batteryImage, moveRemoveSeparator, moveButton, removeButton;
        MTHGImageView thumbImage;
        ConstraintLayout moveRemoveContainer;
        LinearLayout innerMoveRemoveContainer;
        public DeviceViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            stateText = (TextView) v.findViewById(R.id.state);
            stateText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.BOLD));
            nameText = (TextView) v.findViewById(R.id.phonename);
            nameText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.ITALIC));
            idText = (TextView) v.findViewById(R.id.id);
            thumbImage = (MTHGImageView) v.findViewById(R.id.thumbImage);
            progressBar = (ProgressBar) (v.findViewById(R.id.progressBar1));
            settingsButton = (ImageView) v.findViewById(R.id.imageView1);
            cloudImage = (ImageView) v.findViewById(R.id.cloudImageView);

            plugImage = (ImageView) v.findViewById(R.id.plug);
            batteryImage = (ImageView) v.findViewById(R.id.batterylevel);
            topBar = (RelativeLayout) v.findViewById(R.id.topBar);
            bottomBar = (RelativeLayout) v.findViewById(R.id.bottomBar);
            innerContainer = (RelativeLayout) v.findViewById(R.id.innerContainer);
            batteryPercentText = (TextView) v.findViewById(R.id.batteryLevelPercentage);
            moveRemoveContainer = (ConstraintLayout) v.findViewById(R.id.moveRemoveContainer);
            innerMoveRemoveContainer = (LinearLayout) v.findViewById(R.id.innerMoveRemoveContainer);
            moveRemoveSeparator = (ImageView) v.findViewById(R.id.moveRemoveSeparator);
            moveButton = (ImageView) v.findViewById(R.id.moveButton);
            removeButton = (ImageView) v.findViewById(R.id.removeButton);
            batteryPercentText.setTypeface(AppUtils.getTypefaceForStyle(Typeface.NORMAL));
        }
    }
}
