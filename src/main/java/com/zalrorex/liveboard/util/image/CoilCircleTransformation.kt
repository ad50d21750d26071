/*
 * Crops a bitmap loaded by Coil to a centered circle. It first paints an opaque disc, then draws
 * the image over it with SRC_IN, which keeps image pixels only where the disc is.
 */
package com.zalrorex.liveboard.util.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import androidx.core.graphics.createBitmap

import coil.size.Size
import coil.transform.CircleCropTransformation
import coil.transform.Transformation

import kotlin.math.min

class CoilCircleTransformation() :
    Transformation {

    override val cacheKey: String get() = CircleCropTransformation::class.java.name

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val paintDst = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { xfermode = XFERMODE }
        // The shorter side sets the size of the square output, so a 200x100 input gives 100x100.
        val minSize = min(input.width, input.height)
        val radius = minSize / 2f
        val output = createBitmap(minSize, minSize, input.config!!)
        
        val canvas = Canvas(output)
        canvas.drawCircle(radius, radius, radius, paint)
        // Along the longer side the offset is negative, so a 200x100 input is drawn at x = -50 and
        // only its middle 100 columns survive.
        canvas.drawBitmap(input, (output.width - input.width) / 2f, (output.height - input.height) / 2f, paintDst)
        return output

    }

    companion object {
        private val XFERMODE = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

}
