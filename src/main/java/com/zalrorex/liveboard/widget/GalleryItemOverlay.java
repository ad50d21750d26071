/*
 * Draws a filled triangle inside a 64dp square at the view's origin, tinted by setOverlayColor.
 * init builds the path once in pixels, and onDraw only paints it.
 */
package com.zalrorex.liveboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GalleryItemOverlay extends View {
    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    public GalleryItemOverlay(Context context) {
        super(context);
        init();
    }

    public GalleryItemOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryItemOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    private void init() {
        // 64dp converted to pixels for the current density, for example 128 at a density of 2.
        int size = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        mPath.setFillType(Path.FillType.EVEN_ODD);
        // The first segment runs along the top edge from the origin. moveTo then starts a second
        // contour that goes down the right side and back diagonally to the origin, so the fill
        // covers the triangle above the diagonal.
        mPath.lineTo(size, 0);
        mPath.moveTo(size, 0);
        mPath.lineTo(size, size);
        mPath.lineTo(0, 0);
    }

    public void setOverlayColor(int color) {
        // invalidate triggers a redraw so the new color appears.
        this.mPaint.setColor(color);
        invalidate();
    }
}
