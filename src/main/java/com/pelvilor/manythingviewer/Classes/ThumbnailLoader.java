/*
 * Pairs an ImageView with helpers for loading alert thumbnails: image-loader display options and
 * the thumbnail URL for the current selection. Building one makes sure the high-resolution image
 * directory exists.
 */
package com.pelvilor.manythingviewer.Classes;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.io.File;

public class ThumbnailLoader {

	private final String logTag = ThumbnailLoader.class.getSimpleName();
	public final ImageView imageView;
	boolean hasImage;
	/**
	 * Computed once, when the class loads, under the app's internal files directory.
	 */
	static final String highResDir = PelvilorApplication.getAppContext().getFilesDir().getAbsolutePath() + "/highresimage";

	interface OnPathReady {
		void onReady(String path);
	}

	public ThumbnailLoader(ImageView iv) {
		imageView = iv;
		File highResImageDir = new File(highResDir);
		if (!highResImageDir.exists()) {
			// mkdir creates only this last level; its parent is the app's files directory.
			highResImageDir.mkdir();
		}
	}

	public static DisplayImageOptions defaultDisplayOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageForEmptyUri(R.drawable.nocamera);
		builder.showImageOnFail(R.drawable.nocamera);
		// Request headers from ImageLoaderProvider go with each download, and results are cached
		// both in memory and on disk.
		builder.extraForDownloader(ImageLoaderProvider.getRequestHeaders());
		builder.delayBeforeLoading(0);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		return builder.build();
	}

	public static String thumbnailUrl() {
		Device device = BaseActivity.getCurrentGroup();
		// A key "K", device id "d1" and alert id "a9" give "K/getalertthumb/d1/a9".
		return device.motionThumbsKey + "/getalertthumb/" + device.deviceId + "/" + BaseActivity.getCurrentItem().alertId;
	}
}
