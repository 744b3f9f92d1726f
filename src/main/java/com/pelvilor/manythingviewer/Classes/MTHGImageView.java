/*
 * Image view whose height always follows its width in a 16:9 ratio.
 */
package com.pelvilor.manythingviewer.Classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class MTHGImageView extends ImageView {

    public MTHGImageView(Context context) {
        super(context);
    }

    public MTHGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTHGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width from the spec is used; the height spec is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 1920 gives 1920 / 1.7777778 = 1080; any fraction is truncated.
        int height = (int) (width / (16.0f / 9.0f)); // Ensure this is a floating point division
        setMeasuredDimension(width, height);
    }
}
