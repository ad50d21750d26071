/*
 * Reads the content resolver and the display size through the application object, without needing
 * an Activity.
 */
package com.zalrorex.liveboard.util

import android.content.ContentResolver
import android.graphics.Point
import android.util.Size
import android.view.WindowManager
import com.zalrorex.liveboard.util.image.getApplication

/**
 * Context-bound values read through the application.
 */
object ContextUtils {
    /**
     * Fetched from the application on every access.
     */
    val contentResolver: ContentResolver
        get() = getApplication().contentResolver

    /**
     * The whole display, system bars included.
     */
    val displayRealSize: Size
        get() {
            // Uses the deprecated defaultDisplay; getRealSize fills the point with the full width
            // and height in pixels.
            val windowManager = getApplication().getSystemService(WindowManager::class.java)
            val point = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(point)
            return Size(point.x, point.y)
        }
}
