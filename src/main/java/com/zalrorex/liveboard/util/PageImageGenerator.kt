/*
 * Renders board pages to bitmaps by filling a background with the page colour and grid, replaying
 * the page's stored actions through a suspendable draw list, and compositing the foreground layer
 * onto the background. generateBoardPageThumbnails drives the batch path: it reuses one pair of
 * bitmaps across pages, reallocates them only when the page size changes, stores each finished
 * image through FileManager and reports progress. drawPage and drawPageWithGrid render onto
 * canvases supplied by the caller instead. All three public draw methods release the draw list
 * when done, and the batch path also recycles its bitmaps at the end.
 */
package com.zalrorex.liveboard.util

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.ChangeBackgroundAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.drawing.DrawList
import com.zalrorex.liveboard.drawing.DrawListSuspendable
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.room.entity.getUsedColor

import java.io.FileNotFoundException

import kotlinx.coroutines.runBlocking

/**
 * Grid spacing in millimetres, turned into pixels with the board's stored display metrics so the
 * physical spacing does not depend on screen density.
 */
const val GRID_LINE_SPACING_MM = 5f

class PageImageGenerator(
    private val application: Application,
) {
    /**
     * Shared by every draw path; each page draw resets it with that page's actions before reading
     * its positions.
     */
    private val drawList = DrawListSuspendable(application)

    /**
     * Read once from resources at construction.
     */
    private var gridColor = ContextCompat.getColor(application, R.color.background_dash_color)

    /**
     * RGB_565 has no alpha; this bitmap ends up holding the page colour, grid, images and the
     * composited foreground, and it is the one that gets stored.
     */
    private var backgroundBitmap: Bitmap? = null
    private var backgroundCanvas: Canvas? = null

    /**
     * ARGB_8888 so strokes keep their alpha over a transparent fill until they are composited onto
     * the background.
     */
    private var foregroundBitmap: Bitmap? = null
    private var foregroundCanvas: Canvas? = null

    /**
     * Called with (processed, total): once with 0 before the first page, then after each page. The
     * callback is suspend and runs inside runBlocking.
     */
    var progressListener: ProgressListener? = null

    /**
     * Blocks the calling thread until every page is rendered and stored. A missing board throws
     * FileNotFoundException, and absent or undecodable display metrics fail at the `!!` calls.
     */
    fun generateBoardPageThumbnails(drawingId: Long) = runBlocking {
        val board = DrawingManager.getBoard(drawingId) ?: throw FileNotFoundException(
            "Board not found"
        )
        val metrics = board.serializedDisplayMetrics!!
            .decodeToObject(DisplayMetricsModel.serializer(), defaultJsonConfiguration)!!
            .toDisplayMetrics()
        // For example, at an xdpi of 320, 5 mm gives 5 × 320 / 25.4 ≈ 63 px.
        val mm = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM,
            GRID_LINE_SPACING_MM,
            metrics
        )

        val pages = PageManager.getPages(drawingId)
        progressListener?.onProgressChanged(0, pages.size)
        pages.forEachIndexed { index, pageEntity ->
            val testWidth = pageEntity.width
            val testHeight = pageEntity.height
            val width: Int
            val height: Int
            // The page's own size is used only when both dimensions are set; if either is null,
            // both come from the metrics.
            if (testWidth != null && testHeight != null) {
                width = testWidth
                height = testHeight
            } else {
                // Pages without their own size use the board's display size
                width = metrics.widthPixels
                height = metrics.heightPixels
            }
            drawPageWithGridInternal(
                pageEntity,
                mm,
                width,
                height
            )

            // The background bitmap is stored because the foreground has already been drawn onto
            // it.
            FileManager.storeTempPageImage(
                application,
                backgroundBitmap!!,
                drawingId,
                pageEntity.number,
                false
            )
            progressListener?.onProgressChanged(index + 1, pages.size)
        }
        // Release and recycle run once, after the loop, so pages of the same size all reuse the
        // same bitmaps.
        drawList.release()
        recycle()
    }

    /**
     * Draws onto the caller's canvases. This variant does no erasing or compositing, so the two
     * layers stay on separate canvases.
     */
    suspend fun drawPageWithGrid(
        backgroundCanvas: Canvas, foregroundCanvas: Canvas,
        page: PageEntity, gridLineSpacingMm: Float,
    ) {
        drawPageWithGridInternal(
            backgroundCanvas,
            foregroundCanvas,
            page,
            gridLineSpacingMm,
        )
        drawList.release()
    }

    /**
     * Same as drawPageWithGrid but skips the background and grid action; only the page's actions
     * are replayed.
     */
    suspend fun drawPage(
        backgroundCanvas: Canvas, foregroundCanvas: Canvas,
        page: PageEntity,
    ) {
        drawPageInternal(backgroundCanvas, foregroundCanvas, page)
        drawList.release()
    }

    private suspend fun drawPageWithGridInternal(
        page: PageEntity, gridLineSpacingMm: Float,
        drawWidth: Int, drawHeight: Int
    ) {
        // Reallocates only on a size change. For example, two 1080×1920 pages share one
        // allocation, and a following 2000×1000 page recycles both bitmaps and creates new ones.
        // The canvases are rebuilt in also, so they always wrap the current bitmaps.
        if (backgroundBitmap == null ||
            backgroundBitmap!!.width != drawWidth ||
            backgroundBitmap!!.height != drawHeight
        ) {
            backgroundBitmap?.recycle()
            foregroundBitmap?.recycle()
            backgroundBitmap =
                Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.RGB_565)
                    .also { backgroundCanvas = Canvas(it) }
            foregroundBitmap = Bitmap.createBitmap(
                drawWidth, drawHeight,
                Bitmap.Config.ARGB_8888
            ).also { foregroundCanvas = Canvas(it) }
        }

        // The erase is needed because the bitmaps are reused, and without it the previous page's
        // content would show through.
        backgroundBitmap!!.eraseColor(page.getUsedColor())
        foregroundBitmap!!.eraseColor(Color.TRANSPARENT)

        drawPageWithGridInternal(
            backgroundCanvas!!,
            foregroundCanvas!!,
            page,
            gridLineSpacingMm,
        )
        // Composites the foreground over the background; the null paint uses defaults, so
        // transparent pixels leave the background visible.
        backgroundCanvas!!.drawBitmap(foregroundBitmap!!, 0f, 0f, null)
    }

    /**
     * The background action is drawn first, so the grid sits beneath images and locked actions
     * drawn later on the same canvas.
     */
    private suspend fun drawPageWithGridInternal(
        backgroundCanvas: Canvas, foregroundCanvas: Canvas,
        page: PageEntity, gridLineSpacingMm: Float,
    ) {
        (ActionFactory.newAction(ChangeBackgroundAction::class.java) as ChangeBackgroundAction)
            .also {
                it.setGridColor(gridColor)
                it.type = page.backgroundType
                it.setGridLineSpacing(gridLineSpacingMm)
            }.draw(backgroundCanvas, 1f)

        drawPageInternal(backgroundCanvas, foregroundCanvas, page)
    }

    private suspend fun drawPageInternal(
        backgroundCanvas: Canvas, foregroundCanvas: Canvas,
        page: PageEntity
    ) {
        val imageActions = mutableListOf<Action>()
        val strokeActions = mutableListOf<Action>()
        // Fills both lists; strokes go in the third argument and images in the fourth.
        ActionManager.getPageActions(page.drawingId, page.number, strokeActions, imageActions)

        // Awaited so the list's positions are current before drawActions reads them.
        drawList.resetListAwait(strokeActions, imageActions)

        drawActions(drawList, foregroundCanvas, backgroundCanvas)
    }

    private fun recycle() {
        backgroundBitmap?.recycle()
        backgroundBitmap = null

        foregroundBitmap?.recycle()
        foregroundBitmap = null
    }

    private fun drawActions(
        drawList: DrawList, foreground: Canvas,
        background: Canvas
    ) {
        drawPreStartLockedActions(drawList, background)

        // Starts at the smaller start position so one pass covers both layers. For example, with
        // background start 3 and foreground start 7, images from 3 onward are drawn, while strokes
        // at 3–6 are skipped.
        var i = drawList.backgroundStartPosition.coerceAtMost(
            drawList.cacheForegroundStartPosition
        )
        val limit = drawList.endPosition
        while (i < limit) {
            // Null slots and actions flagged doNotDraw are skipped.
            val action = drawList.drawings[i] as DrawingAction?
            if (action != null && !action.doNotDraw) {
                // Images are drawn on the background canvas, everything else on the foreground
                if (action is DrawingActionImage) {
                    if (i >= drawList.backgroundStartPosition) action.draw(background, 1f)
                } else {
                    if (i >= drawList.cacheForegroundStartPosition) action.draw(
                        foreground, 1f
                    )
                }
            }
            i++
        }
    }

    private fun drawPreStartLockedActions(
        drawList: DrawList, background: Canvas
    ) {
        val it = drawList.lockedActionsPosition.iterator()
        while (it.hasNext()) {
            val positionNext = it.next()
            // Stops at the first position at or past lastErasePosition, so later positions in
            // iteration order are not drawn here.
            if (positionNext >= drawList.lastErasePosition) break
            val action = drawList.drawings[positionNext] as DrawingAction? ?: continue
            action.draw(background, 1f)
        }
    }

    /**
     * Suspend, so implementations may switch context, for example to update UI.
     */
    interface ProgressListener {
        suspend fun onProgressChanged(processed: Int, from: Int)
    }
}
