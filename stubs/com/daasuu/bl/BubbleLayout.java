// Stand-in for the BubbleLayout library's BubbleLayout (com.daasuu.bl): a FrameLayout drawn as a
// white rounded speech bubble with its arrow at the middle of the side set by setArrowDirection
// (the bottom, the only side the app uses). That side gets extra padding so the children stay
// inside the bubble.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float arrowSize;
    private final float cornerRadius;
    private ArrowDirection arrowDirection;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arrowSize = 8 * density;
        cornerRadius = 8 * density;
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setArrowDirection(ArrowDirection.BOTTOM);
    }

    public void setArrowDirection(ArrowDirection arrowDirection) {
        if (this.arrowDirection != arrowDirection) {
            this.arrowDirection = arrowDirection;
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) arrowSize);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        RectF body = new RectF(0, 0, w, h - arrowSize);
        canvas.drawRoundRect(body, cornerRadius, cornerRadius, paint);

        Path arrow = new Path();
        arrow.moveTo(w / 2 - arrowSize, body.bottom);
        arrow.lineTo(w / 2, h);
        arrow.lineTo(w / 2 + arrowSize, body.bottom);
        arrow.close();
        canvas.drawPath(arrow, paint);
        super.onDraw(canvas);
    }
}
