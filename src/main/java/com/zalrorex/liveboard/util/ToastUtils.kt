/*
 * Shows a short or long toast from a fragment or a context, by string resource or by text, and all
 * four overloads end in the last one.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Fragment.showToast(@StringRes textResId: Int, longDuration: Boolean = false) {
    // When the fragment is not attached, context is null and no toast appears.
    context?.showToast(textResId, longDuration)
}

fun Fragment.showToast(text: CharSequence, longDuration: Boolean = false) {
    context?.showToast(text, longDuration)
}

fun Context.showToast(@StringRes textResId: Int, longDuration: Boolean = false) {
    showToast(getString(textResId), longDuration)
}

fun Context.showToast(text: CharSequence, longDuration: Boolean = false) {
    Toast.makeText(this, text, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}
