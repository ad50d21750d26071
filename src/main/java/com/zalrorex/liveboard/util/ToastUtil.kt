/*
 * Shows an Android Toast with the given text, short by default.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import android.widget.Toast

object ToastUtil {

    fun show(
        context: Context,
        text: CharSequence,
        duration: Duration = Duration.SHORT
    ) {
        Toast.makeText(context, text, duration.value).show()
    }

    /**
     * Maps each choice to a Toast length constant, so callers pass only these two.
     */
    enum class Duration(val value: Int) {
        SHORT(Toast.LENGTH_SHORT), LONG(Toast.LENGTH_LONG)
    }

}
