package com.pelvilor.manythingviewer.Classes;

import android.graphics.Bitmap;
import android.util.TypedValue;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

public final class ThumbnailCallback extends com.c.a.b.f.c {
  final ThumbnailLoader loader;

  public ThumbnailCallback(ThumbnailLoader loader) {
    this.loader = loader;
  }

  @Override
  public final void a() {
    loader.imageView.setImageResource(R.drawable.nocamera);
  }

  @Override
  public final void b() {

  }

  @Override
  public final void a(Bitmap bitmap) {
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
