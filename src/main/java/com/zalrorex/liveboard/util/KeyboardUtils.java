package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

/**
 * Contains util functions for showing / hiding the keyboard
 */
public class KeyboardUtils {

    /**
     * Height in dps above which the hidden bottom part of the window will be considered soft keyboard.
     */
    private static final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 128;

    /**
     * Hides the keyboard
     * @param context Application context
     * @param view The root view
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard
     * @param context Application context
     * @param view The root view
     */
    public static void showKeyboard(@NonNull Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The method does nothing when the input method service is unavailable.
        if (imm == null) {
            return;
        }
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Determines if the keyboard is shown
     * @param rootView The root view
     * @return A boolean indicating if the keyboard is shown
     */
    public static boolean isKeyboardShown(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        // The part of the root view below the visible frame is what the keyboard (or other system
        // UI) covers.
        int heightDiff = rootView.getBottom() - r.bottom;

        // Threshold in pixels. At density 2.0, 128 dp is 256 px, so a smaller covered strip such
        // as a navigation bar does not count as a keyboard.
        float dpDiff = metrics.density * SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD;

        return heightDiff > dpDiff;
    }

}
