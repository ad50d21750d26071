package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Recolors a menu item's icon or title with a color resource resolved through the context.
 */
public class MenuItemUtils {

    public static void tintIcon(Context context, MenuItem item, @ColorRes int color) {
        // mutate() gives this item its own drawable state, so tinting does not recolor other users
        // of the same icon; the item must have an icon.
        Drawable drawable = item.getIcon().mutate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
        } else {
            // Before Lollipop, a MULTIPLY color filter is used in place of tinting.
            drawable.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.MULTIPLY);
        }
        item.setIcon(drawable);
    }

    public static void tintTitle(Context context, MenuItem item, @ColorRes int color) {
        SpannableString spannableString = new SpannableString(item.getTitle());
        // The span covers the whole title, from 0 to its length.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), 0, spannableString.length(), 0);
        item.setTitle(spannableString);
    }
}
