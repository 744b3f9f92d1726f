/*
 * Image-loading listener that drives a ThumbnailLoader's ImageView: it shows a placeholder when a
 * load starts and gives the view a fixed thumbnail size when the load completes. It acts on
 * loader.imageView, not on the view the library passes in.
 */
package com.pelvilor.manythingviewer.Classes;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class ThumbnailCallback extends SimpleImageLoadingListener {
  final ThumbnailLoader loader;

  public ThumbnailCallback(ThumbnailLoader loader) {
    this.loader = loader;
  }

  @Override
  public final void onLoadingStarted(String imageUri, View view) {
    // The placeholder is set at the start of each load and replaces any earlier image.
    loader.imageView.setImageResource(R.drawable.nocamera);
  }

  @Override
  public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {

  }

  @Override
  public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
    // 48 by 27 dp is converted to pixels for the screen density, for example 96 by 54 px at
    // density 2.0; requestLayout makes the new size take effect.
    loader.imageView.getLayoutParams().width = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        48,
        PelvilorApplication.getAppContext().getResources().getDisplayMetrics());
    loader.imageView.getLayoutParams().height = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        27,
        PelvilorApplication.getAppContext().getResources().getDisplayMetrics());
    loader.imageView.requestLayout();
  }
}
