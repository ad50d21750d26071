/*
 * Reads the current display's metrics from the context's resources and derives sizes from them.
 * Menu tile sizes come from dividing a screen edge by a phone or tablet item count, and sp and dp
 * values are scaled to pixels. It can also copy the metrics into a new object and overlay the size
 * and horizontal dpi from DisplaySettings.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.network.data.DisplaySettings;

public class DisplayMetricUtils {

    /**
     * Tiles per row; getMenuItemWidth picks between these by the isTablet boolean resource.
     */
    public static final int ITEM_COUNT_FOR_PHONE = 2;
    public static final int ITEM_COUNT_FOR_TABLET = 3;
    /**
     * Fractional row counts that divide the screen edge in getMenuItemHeight.
     */
    private static final float ITEM_VERTICAL_COUNT_FOR_PHONE = 4.5f;
    private static final float ITEM_VERTICAL_COUNT_FOR_TABLET = 5.5f;

    public static int getDisplayWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getDisplayDpi(Context context) {
        return getDisplayMetrics(context).densityDpi;
    }

    public static float getDisplayXDpi(Context context) {
        return getDisplayMetrics(context).xdpi;
    }

    public static int getMenuItemWidth(Context context) {
        // Metrics follow the current orientation, so portrait width and landscape height are both
        // the shorter edge. Example: a 1080x1920 portrait phone gives 1080 / 2 = 540.
        int width = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ? DisplayMetricUtils.getDisplayWidth(context) : DisplayMetricUtils.getDisplayHeight(context);
        int numberOfItems = context.getResources().getBoolean(R.bool.isTablet) ? DisplayMetricUtils.ITEM_COUNT_FOR_TABLET : DisplayMetricUtils.ITEM_COUNT_FOR_PHONE;
        return width / numberOfItems;
    }

    public static int getMenuItemHeight(Context context) {
        // The reverse choice takes the longer edge; the same phone gives (int) (1920 / 4.5) = 426.
        int height = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? DisplayMetricUtils.getDisplayWidth(context) : DisplayMetricUtils.getDisplayHeight(context);
        float numberOfItems = context.getResources().getBoolean(R.bool.isTablet) ? ITEM_VERTICAL_COUNT_FOR_TABLET : ITEM_VERTICAL_COUNT_FOR_PHONE;
        return (int) (height / numberOfItems);
    }

    public static float convertSpToPixels(Context context, int sp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        // Example: 14 sp at scaledDensity 3.0 gives 42.0 px; scaledDensity includes the user's
        // font scale, unlike the density used below.
        return sp * displayMetrics.scaledDensity;
    }

    public static float convertDpToPixels(Context context, int dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        return dp * displayMetrics.density;
    }

    public static DisplayMetrics mutate(DisplayMetrics display) {
        // Copies the seven fields into a fresh object, so later edits do not change the metrics
        // held by the Resources.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.widthPixels = display.widthPixels;
        displayMetrics.heightPixels = display.heightPixels;
        displayMetrics.density = display.density;
        displayMetrics.densityDpi = display.densityDpi;
        displayMetrics.scaledDensity = display.scaledDensity;
        displayMetrics.xdpi = display.xdpi;
        displayMetrics.ydpi = display.ydpi;
        return displayMetrics;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static DisplayMetrics makeFromDisplaySettings(Context context, DisplaySettings displaySettings) {
        // Only width, height and xdpi come from the settings; density, densityDpi, scaledDensity
        // and ydpi stay the device's.
        DisplayMetrics displayMetrics = mutate(getDisplayMetrics(context));
        displayMetrics.widthPixels = displaySettings.getWidth();
        displayMetrics.heightPixels = displaySettings.getHeight();
        displayMetrics.xdpi = displaySettings.getDpi();
        return displayMetrics;
    }
}
