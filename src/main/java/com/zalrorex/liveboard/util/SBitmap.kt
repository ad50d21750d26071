/*
 * Wraps a bitmap as a Source together with a recycle flag, and describes both in toString.
 */
package com.zalrorex.liveboard.util

import android.graphics.Bitmap

class SBitmap(
    val bitmap: Bitmap,
    val recycle: Boolean,
) : Source() {

    override fun toString(): String {
        return "isRecycled: ${bitmap.isRecycled} width: ${bitmap.width} height: ${bitmap.height} recycle: $recycle"
    }
}
