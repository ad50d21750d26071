/*
 * Renders one downscaled thumbnail per board page, one page at a time, through a shared queue of
 * page numbers. generateThumbnail appends a page and launches execute only when the queue was
 * empty. execute renders on the IO dispatcher and then calls removeAndStartNext, which drops the
 * finished page and launches the new head of the queue. The head of the queue is always the page
 * being rendered, so removeFromQueue refuses to drop it. The listener hears about each saved
 * thumbnail on the main dispatcher.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.persistence.room.entity.getUsedColor
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.PageImageGenerator
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThumbnailsGeneratorService(val boardId: Long, private val scope: CoroutineScope, application: Application) {

    var listener: Listener? = null

    internal val pageManager = PageManager(application)

    internal val pageImageGenerator = PageImageGenerator(application)

    /**
     * Guarded by its own monitor; index 0 is the page currently being rendered.
     */
    private val queue = ArrayList<Int>()

    fun startFullGenerating() {
        LogUtils.log("Start full generating", ThumbnailsGeneratorService::class)
        val pages = PageManager.getPages(boardId)
        pages.forEach { page ->
            generateThumbnail(page.number)
        }
    }

    fun generateThumbnail(pageNumber: Int) {
        LogUtils.log("Generating thumbnail. pageNumber $pageNumber", ThumbnailsGeneratorService::class)
        synchronized(queue) {
            // skip pages already waiting in the queue; the first entry is the one being generated now
            for (i in 1 until queue.size) {
                if (queue[i] == pageNumber) {
                    return
                }
            }

            // The duplicate check skips index 0, so a page that is rendering right now is queued
            // again and rendered a second time after the current pass.
            queue.add(pageNumber)
            // Only the call that makes the queue non-empty starts work; every later page waits for
            // removeAndStartNext.
            if (queue.size == 1) {
                execute(pageNumber)
            }
        }
    }

    /**
     * Returns false only when pageNumber is the page in progress; an empty queue and a number that
     * is not queued both return true.
     */
    fun removeFromQueue(pageNumber: Int): Boolean {
        synchronized(queue) {
            if (queue.size == 0) {
                return true
            }
            if (queue.first() == pageNumber) {
                return false
            }
            queue.remove(pageNumber)
            return true

        }

    }

    /**
     * Each early return and the normal end call removeAndStartNext, so the next queued page still
     * gets rendered.
     */
    private fun execute(pageNumber: Int) = scope.launch(Dispatchers.IO) {
        LogUtils.log("Generating page thumbnail. number: $pageNumber", ThumbnailsGeneratorService::class)
        val page = pageManager.getBoardPage(boardId, pageNumber)
        if (page == null || page.deleted) {
            removeAndStartNext(pageNumber)
            return@launch
        }
        val board = DrawingManager.getBoard(boardId)
        if (board == null || board.isMarkedDeleted) {
            removeAndStartNext(pageNumber)
            return@launch
        }

        val displayMetricsStr = board.serializedDisplayMetrics!!
        val jsonConfig = getDefaultJsonConfiguration()
        val drawingDisplayMetricsModel = decodeToObject(displayMetricsStr, DisplayMetricsModel.serializer(), jsonConfig)!!
        val displayMetrics = drawingDisplayMetricsModel.toDisplayMetrics()

        var drawWidth: Int
        var drawHeight: Int
        // The display metrics are used only when both width and height are null.
        if (page.width == null && page.height == null) {
            drawWidth = displayMetrics.widthPixels
            drawHeight = displayMetrics.heightPixels
        } else {
            drawWidth = page.width!!
            drawHeight = page.height!!
        }
        val mainCanvas = Canvas()
        val bgCanvas = Canvas()
        val bgMatrix = Matrix()
        val maxSize = 640
        // The scale caps the smaller side at 640. For example, 1920x1080 gives min(3.0, 1.6875) =
        // 1.6875, which draws at 1137x640. Pages whose smaller side is 640 or less keep their full
        // size.
        val scale = Math.min(drawWidth.toFloat() / maxSize, drawHeight.toFloat() / maxSize)
        if (scale > 1) {
            drawWidth = (drawWidth / scale).toInt()
            drawHeight = (drawHeight / scale).toInt()
            bgMatrix.setScale(1f / scale, 1f / scale)
        }

        val pageBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.RGB_565)
        pageBitmap.eraseColor(page.getUsedColor())
        mainCanvas.setBitmap(pageBitmap)
        mainCanvas.matrix = bgMatrix

        // A separate transparent ARGB_8888 layer keeps alpha that the RGB_565 page bitmap cannot
        // hold, and it is composited on top afterwards.
        val bgBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888)
        bgBitmap.eraseColor(Color.TRANSPARENT)
        bgCanvas.setBitmap(bgBitmap)
        bgCanvas.matrix = bgMatrix
        pageImageGenerator.drawPage(mainCanvas, bgCanvas, page)

        // bgBitmap is already at the scaled size, so the scale matrix is cleared first; otherwise
        // the layer would be shrunk a second time.
        mainCanvas.setMatrix(null)
        mainCanvas.drawBitmap(bgBitmap, 0f, 0f, null)
        pageManager.savePageThumbnail(boardId, page.number, pageBitmap)
        bgBitmap.recycle()
        withContext(Dispatchers.Main) {
            listener?.onGenerateFinished(pageNumber)
        }
        removeAndStartNext(page.number)
    }

    /**
     * Removes the page by value, then launches the new head. execute only launches a coroutine, so
     * the lock is released at once.
     */
    internal fun removeAndStartNext(pageNumber: Int) {
        synchronized(queue) {
            queue.remove(pageNumber)
            if (queue.size > 0) {
                execute(queue[0])
            }
        }
    }

    interface Listener {
        fun onGenerateFinished(pageNumber: Int)
    }
}
