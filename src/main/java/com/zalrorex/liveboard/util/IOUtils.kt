package com.zalrorex.liveboard.util

import android.util.Log
import java.io.Closeable
import java.io.IOException

object IOUtils {
    /**
     * Closes cursors, streams and descriptors quietly: a null is skipped and a failure to close is
     * only logged.
     */
    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.w("IOUtils", "close failed", e)
        }
    }
}
