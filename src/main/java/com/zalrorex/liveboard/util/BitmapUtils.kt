/*
 * Exposes the util.image round-text bitmap builder as a static method Java code can call.
 */
package com.zalrorex.liveboard.util

import android.graphics.Bitmap
import android.graphics.Color
import com.zalrorex.liveboard.util.image.createRoundTextBitmap as roundTextBitmap

/**
 * The static form the Java adapters and screens call.
 */
object BitmapUtils {
    /**
     * JvmOverloads adds a four-argument form for Java, in which textColor defaults to black.
     */
    @JvmStatic
    @JvmOverloads
    fun createRoundTextBitmap(
        radius: Int, backgroundColor: Int, textSize: Float, text: String, textColor: Int = Color.BLACK
    ): Bitmap = roundTextBitmap(radius, backgroundColor, textSize, text, textColor)
}
