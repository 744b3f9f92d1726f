/*
 * Shows progress as an image: each call paints a new bitmap the size of the view, with a blue bar
 * from the left edge covering progress percent of the width.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PelvilorMaterialProgressBar extends AppCompatImageView {

    Context context;

    public PelvilorMaterialProgressBar(Context context) {
        super(context);
        this.context = context;
    }

    public PelvilorMaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setProgress(int progress) {
        // Before layout the view is 0 wide, and Bitmap.createBitmap rejects a zero size with an
        // IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // A width of 300 and progress of 42 give 3.0 * 42 = 126, so the bar ends at x 126;
        // progress is not clamped, and a value past 100 just fills the bitmap.
        float percent = getWidth() / 100f;
        float actualWidth = percent * progress;

        Rect r = new Rect(0, 0, (int) Math.ceil(actualWidth), getHeight());
        Paint p = new Paint();
        p.setColor(Color.parseColor("#275efc"));
        c.drawRect(r, p);
        setImageBitmap(bmp);

        String.format("rect top %s bottom %s right %s left %s", r.top, r.bottom, r.right, r.left);
    }
}
