package com.zalrorex.liveboard.util

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.util.Size
import androidx.annotation.RequiresApi
import java.io.IOException
import kotlin.math.min

/**
 * Decodes an image scaled down, keeping its aspect ratio, to fit within maxSize; never scaled up.
 * Null when the source can't be decoded.
 */
@RequiresApi(Build.VERSION_CODES.P)
fun decodeBitmap(source: ImageDecoder.Source, maxSize: Size): Bitmap? = try {
    ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        val scale = min(
            1f,
            min(maxSize.width.toFloat() / info.size.width, maxSize.height.toFloat() / info.size.height)
        )
        if (scale < 1f) {
            decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
        }
        decoder.isMutableRequired = true
    }
} catch (e: IOException) {
    null
}
