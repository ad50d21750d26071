/*
 * Creates an empty ARGB_8888 bitmap whose longer side is 400 dp in pixels, keeping the page's
 * aspect ratio.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ThumbnailFactory {

    private static final int MAX_THUMBNAIL_SIZE = 400;

    public static Bitmap createThumbnailBitmap(Context context, int pageWidth, int pageHeight) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float heightPerWidth = (float) pageHeight / pageWidth;
        float thumbHeight;
        float thumbWidth;

        // For example, a 1000x1500 page at density 2 gets an 800 px height and a 533 px width
        // after truncation. Square pages take the else branch.
        if (heightPerWidth > 1) {
            thumbHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    MAX_THUMBNAIL_SIZE, metrics);
            thumbWidth = thumbHeight / heightPerWidth;
        } else {
            thumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    MAX_THUMBNAIL_SIZE, metrics);
            thumbHeight = thumbWidth * heightPerWidth;
        }
        return Bitmap.createBitmap((int) thumbWidth, (int) thumbHeight, Bitmap.Config.ARGB_8888);

    }
}
