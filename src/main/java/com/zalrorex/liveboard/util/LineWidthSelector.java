/*
 * Shows the chosen stroke width as a preview line drawn on the seek bar's own track: the progress
 * drawable is a bitmap, and the line drawn into it is as thick as the progress times a coefficient
 * read from resources. init builds the bitmap, its canvas and the paint once, and each onDraw
 * clears the bitmap and draws the line again at the current width.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.zalrorex.liveboard.R;

public class LineWidthSelector extends AppCompatSeekBar {

    private Bitmap mBitmap;
    private Paint mPaint;
    private Canvas mCanvas;

    /*
        mBitmapWidth is used to regulate line length. (only to see how line looks on the seek bar).
     */
    private int mBitmapWidth;
    private int mBitmapHeight;
    private float mLineWidthCoefficient;

    public LineWidthSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mBitmapWidth = context.getResources().getDimensionPixelOffset(R.dimen.line_width_seekBar_width);
        mBitmapHeight = context.getResources().getDimensionPixelOffset(R.dimen.line_width_seekBar_height);
        // ARGB_8888 keeps an alpha channel, so the cleared parts of the track stay see-through.
        mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        setProgressDrawable(new BitmapDrawable(getContext().getResources(), mBitmap));
        // The canvas draws into the same bitmap the progress drawable shows, so drawing here
        // changes what the track displays.
        mCanvas = new Canvas(mBitmap);
        mPaint = new Paint();
        // Only a starting value; onDraw sets the real width from the progress before every line.
        mPaint.setStrokeWidth(6f);
        mPaint.setColor(ContextCompat.getColor(context, R.color.color_dark_gray_two));
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.line_width_seekBar_coef, typedValue, true);
        mLineWidthCoefficient = typedValue.getFloat();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clearing first is needed, or a thinner line would sit on top of the earlier thicker one
        // and stay hidden.
        mBitmap.eraseColor(Color.TRANSPARENT);
        // For example, progress 10 with a coefficient of 0.5 gives a 5 px stroke.
        mPaint.setStrokeWidth(getProgress() * mLineWidthCoefficient);
        // Integer division puts the line at the vertical middle, e.g. a height of 25 gives y = 12.
        mCanvas.drawLine(0, mBitmapHeight / 2, mBitmapWidth, mBitmapHeight / 2, mPaint);
    }
}
