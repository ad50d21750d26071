/*
 * Keeps the board's drawing bitmaps and an optional screen recorder in a view model, so they can
 * outlive the activity that uses them. initBitmaps sizes a full-screen ARGB action bitmap and an
 * RGB_565 background bitmap to the display, plus a thumbnail bitmap and its matching background.
 * The bitmaps stay null until initBitmaps runs, and only this class replaces them.
 */
package com.zalrorex.liveboard.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.util.DisplayMetricUtils
import com.zalrorex.liveboard.util.ScreenRecorder
import com.zalrorex.liveboard.util.ThumbnailFactory

class BoardActivityViewModel : ViewModel() {

    var screenRecorder: ScreenRecorder? = null

    var actionBitmap: Bitmap? = null
        private set

    var backgroundBitmap: Bitmap? = null
        private set

    var thumbnailBitmap: Bitmap? = null
        private set

    var thumbnailBackgroundBitmap: Bitmap? = null
        private set

    fun initBitmaps(context: Context, boardMetrics: DisplayMetrics) {
        val displayWidth = DisplayMetricUtils.getDisplayWidth(context)
        val displayHeight = DisplayMetricUtils.getDisplayHeight(context)
        actionBitmap?.let {
            // Only act if the bitmaps are not recycled and the display dimensions have changed
            if (!it.isRecycled && !(it.width == displayWidth && it.height == displayHeight)) {
                // The new display dimensions are just inverted.
                if (it.width == displayHeight && it.height == displayWidth) {
                    // Swapped sides keep the same pixel count, for example 1080x1920 becoming
                    // 1920x1080, so each existing allocation can be reused; the thumbnail bitmaps
                    // stay untouched.
                    it.reconfigure(displayWidth, displayHeight, Bitmap.Config.ARGB_8888)
                    // background doesn't require alpha
                    backgroundBitmap!!.reconfigure(displayWidth, displayHeight, Bitmap.Config.RGB_565)
                } else {
                    // Dimensions have changed 'drastically', recycle them and generate new bitmaps.
                    it.recycle()
                    // The !! calls rely on all four bitmaps having been created together in the
                    // first-call branch below.
                    backgroundBitmap!!.recycle()
                    thumbnailBitmap!!.recycle()
                    thumbnailBackgroundBitmap!!.recycle()
                    actionBitmap =
                        Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888)
                    backgroundBitmap =
                        Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.RGB_565)
                    // ThumbnailFactory picks the thumbnail size from the board metrics, and its
                    // background bitmap is then sized to match it.
                    thumbnailBitmap = ThumbnailFactory.createThumbnailBitmap(context, boardMetrics)
                    thumbnailBackgroundBitmap = Bitmap.createBitmap(
                        thumbnailBitmap!!.width, thumbnailBitmap!!.height,
                        Bitmap.Config.RGB_565
                    )
                }
            }
        } ?: run {
            // First call: with actionBitmap still null, all four bitmaps are created from the
            // current display size.
            actionBitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888)
            backgroundBitmap =
                Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.RGB_565)
            thumbnailBitmap = ThumbnailFactory.createThumbnailBitmap(context, boardMetrics)
            thumbnailBackgroundBitmap = Bitmap.createBitmap(
                thumbnailBitmap!!.width, thumbnailBitmap!!.height,
                Bitmap.Config.RGB_565
            )
        }
    }


}
