package com.pelvilor.manythingviewer.Classes;

import android.widget.ImageView;

import com.c.a.b.c_2;
import com.pelvilor.manythingviewer.Activities.BaseActivity;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import java.io.File;

public class ThumbnailLoader {

	private final String logTag = ThumbnailLoader.class.getSimpleName();
	public final ImageView imageView;
	boolean hasImage;
	static final String highResDir = PelvilorApplication.getAppContext().getFilesDir().getAbsolutePath() + "/highresimage";

	interface OnPathReady {
		void onReady(String path);
	}

	public ThumbnailLoader(ImageView iv) {
		imageView = iv;
		File highResImageDir = new File(highResDir);
		if (!highResImageDir.exists()) {
			highResImageDir.mkdir();
		}
	}

	public static c_2 defaultDisplayOptions() {
		c_2.a builder = new c_2.a();
		builder.b = R.drawable.nocamera;
		builder.c = R.drawable.nocamera;
		builder.n = ImageLoaderProvider.getRequestHeaders();
		builder.l = 0;
		builder.h = true;
		builder.i = true;
		return builder.a();
	}

	public static String thumbnailUrl() {
		Device device = BaseActivity.getCurrentGroup();
		return device.motionThumbsKey + "/getalertthumb/" + device.deviceId + "/" + BaseActivity.getCurrentItem().duration;
	}
}
