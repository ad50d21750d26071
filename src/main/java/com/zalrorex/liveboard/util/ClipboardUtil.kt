package com.zalrorex.liveboard.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {
    /**
     * The title is the clip's label, the text its content.
     */
    @JvmStatic
    fun copyToClipboard(context: Context, title: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(title, text))
    }
}
