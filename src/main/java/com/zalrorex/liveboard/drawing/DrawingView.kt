/*
 * Renders one drawing page as a custom Android view. Committed actions from a DrawList are painted
 * incrementally into background, foreground and foreground-cache bitmaps, and each pass is
 * repeated into an optional thumbnail set scaled to the thumbnail width. onDraw consumes the
 * DrawList's erase flags and start/end positions, then composites the two main bitmaps, the area
 * outside the page and the stroke in progress onto the screen. TouchHandler routes single-finger
 * drags to the current free-draw or erase action, and routes two-finger gestures into a temporary
 * matrix that is folded into drawMatrix when the gesture ends. setDrawList must run before
 * setDrawBitmaps, setThumbnailBitmaps, setBackgroundAction and the first touch or draw, because
 * all of them use the lateinit drawList.
 */
package com.zalrorex.liveboard.drawing

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.ChangeBackgroundAction
import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionEraseV3
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionLockedImage
import com.zalrorex.liveboard.actions.DrawingActionShape
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.calculateDistance
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDisplayDpi
import com.zalrorex.liveboard.util.GridUtils
import com.zalrorex.liveboard.util.toHex

/**
 * The JvmOverloads constructor gives XML inflation its (Context, AttributeSet) and (Context,
 * AttributeSet, Int) forms, while code can still pass only a Context.
 */
class DrawingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        const val SCALED_BITMAP_SIZE = 24

        /**
         * Classifications for a two-finger gesture, held in TouchListener.gestureType; NONE is
         * only its starting value, which means neither pan nor zoom is applied.
         */
        private const val GESTURE_TYPE_NONE = 0
        private const val GESTURE_TYPE_SCALE = 1
        private const val GESTURE_TYPE_MOVE = 2
        /**
         * Used in dp, converted to pixels in TouchListener to classify gestures; handleCancelDrag
         * also uses it as a point count, so a cancelled stroke with more than THRESHOLD + 2 = 10
         * points is still committed.
         */
        private const val THRESHOLD = 8

        /**
         * Compared against the absolute page-to-view scale in zoom, not against the relative value
         * zoom / minScale that is reported to ScaleListener.
         */
        private const val DEF_MAX_SCALE = 5f
    }

    /**
     * Binds a Canvas to each bitmap. The screen set's canvases carry drawMatrix and the thumbnail
     * set's canvases carry thumbnailMatrix, so actions always draw in page coordinates.
     */
    private class BitmapGroup(
        val backgroundBitmap: Bitmap,
        val foregroundBitmap: Bitmap,
        val cacheForegroundBitmap: Bitmap,
    ) {
        val backgroundCanvas = Canvas(backgroundBitmap)
        val foregroundCanvas = Canvas(foregroundBitmap)
        val cacheForegroundCanvas = Canvas(cacheForegroundBitmap)
    }

    /**
     * onApply fires when a stroke is committed, onApplyPageDimensions after the page is re-fitted,
     * and onResized after a zoom ends or is reset; the show*Box calls receive a copy of the action
     * picked in select mode.
     */
    interface Listener {
        fun onApply()
        fun onApplyPageDimensions()
        fun onResized()
        fun showTextBox(action: DrawingActionText)
        fun showShapeBox(action: DrawingActionShape)
        fun showImageBox(imageAction: DrawingActionImage)
    }

    /**
     * Every scaleFactor passed here is zoom / minScale, so 1 means the page exactly fits the view.
     */
    interface ScaleListener {
        fun onScaleBegin(scaleFactor: Float)
        fun onScale(transX: Float, transY: Float, scaleFactor: Float)
        fun onScaleEnd(scaleFactor: Float)
    }

    /**
     * While null, onDraw returns at once and onTouchEvent reports the event as unhandled.
     */
    private var drawBitmaps: BitmapGroup? = null
    /**
     * Optional; every draw made onto drawBitmaps in onDraw's helpers is repeated here when this is
     * set.
     */
    private var thumbnailBitmaps: BitmapGroup? = null

    /**
     * Maps page coordinates to view pixels: uniform scale zoom plus translation, which starts at
     * leftBound/topBound.
     */
    val drawMatrix = Matrix()
    /**
     * Cached copy of drawMatrix. drawBorders and the gesture math read it, so it is refreshed each
     * time drawMatrix changes.
     */
    private val drawMatrixValues = FloatArray(9)

    /**
     * Maps view pixels back to page coordinates; selectAction's tap mapping and transformAction
     * use it.
     */
    val invertMatrix = Matrix()
    private val invertMatrixValues = FloatArray(9)

    /**
     * Holds the offset of a gesture in progress. It is concatenated onto the screen canvas in
     * onDraw and reset to identity when the gesture ends or the scale is reset.
     */
    private val tempMatrix = Matrix()
    private val tempMatrixValues = FloatArray(9)
    /**
     * Uniform scale of thumbnail width / pageWidth, so the thumbnail keeps the page's aspect
     * ratio.
     */
    private val thumbnailMatrix = Matrix()

    private lateinit var drawList: DrawList

    private val deviceDpi: Float
    /**
     * Set only by setBackgroundAction, together with backgroundAction. This is why resetScale can
     * assert it is non-null whenever backgroundAction exists.
     */
    private var boardDisplayMetrics: DisplayMetrics? = null

    private val touchHandler: TouchHandler

    /**
     * Fill for the part of the view outside the page.
     */
    private val boundsPaint: Paint
    /**
     * Offsets that centre the page at minScale; updatePageDimensions computes them and resetScale
     * restores them.
     */
    private var leftBound = 0f
    private var topBound = 0f
    /**
     * Read once in init and not changed afterwards.
     */
    private var lineSimplifyEnabled = false

    /**
     * Stroke in progress. Erase strokes are the DrawingActionEraseV3 subtype; this stays null
     * while select mode is on.
     */
    var currentAction: DrawingActionFreeV3? = null
        private set

    var backgroundAction: ChangeBackgroundAction? = null
        private set

    /**
     * True between onStartDrag and onFinishDrag/onCancelDrag; it only controls whether the eraser
     * pointer is drawn.
     */
    private var dragStarted = false

    var pageWidth: Int = 0
        private set
    var pageHeight: Int = 0
        private set

    /**
     * Absolute page-to-view scale. It stays between minScale (page fits the view) and
     * DEF_MAX_SCALE.
     */
    var zoom: Float = 1f
        private set
    var minScale: Float = 1f
        private set

    private val touchListener: TouchListener

    private var selectActionModeEnabled: Boolean = false

    var listener: Listener? = null
    var scaleListener: ScaleListener? = null

    /**
     * Palm rejection and line simplification are read from settings only here.
     */
    init {
        // Device DPI
        deviceDpi = getDisplayDpi(this.context).toFloat()

        boundsPaint = Paint()
        zoom = 1f
        minScale = 1f

        boundsPaint.style = Paint.Style.FILL
        boundsPaint.color = getColorFromAttribute(this.context, R.attr.colorBG3)

        // A single inner object serves as both the scale listener and the drag listener, so drags
        // and pinches share the view's state.
        touchListener = TouchListener(this.resources)
        touchHandler = TouchHandler(this.context, touchListener, touchListener)

        val settings = SettingsPreferencesFactory.settings
        touchHandler.setPalmRejectionEnabled(settings.isPalmRejectionEnabled)
        lineSimplifyEnabled = settings.isSimplifyActionsEnabled
    }

    /**
     * Re-fitting the page also resets zoom and pan to the fitted layout, so a view size change
     * discards the user's zoom.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        updatePageDimensions()
    }

    /**
     * The order matters. The cache is extended before eraseForeground copies it into the
     * foreground, and the background is refilled before drawMainBitmaps paints images onto it.
     */
    override fun onDraw(canvas: Canvas) {
        // Nothing to draw until the bitmaps are set, or after they are released
        if (drawBitmaps == null) return

        // ERASE CACHE
        if (drawList.eraseCacheForeground) {
            // Only the pixels are cleared here; drawCache then repaints whatever range the
            // DrawList currently marks as cached.
            drawBitmaps!!.cacheForegroundBitmap.eraseColor(Color.TRANSPARENT)
            if (thumbnailBitmaps != null) thumbnailBitmaps!!.cacheForegroundBitmap.eraseColor(Color.TRANSPARENT)
            drawList.eraseCacheForeground = false
        }

        // DRAW CACHE
        drawCache(drawBitmaps!!)

        // ERASE BACKGROUND
        if (drawList.eraseBackground) {
            eraseBackground(drawBitmaps!!)
            drawList.eraseBackground = false
        }

        // ERASE FOREGROUND
        if (drawList.eraseForeground) {
            eraseForeground(drawBitmaps!!)
            drawList.eraseForeground = false
        }

        // DRAW MAIN BITMAPS
        drawMainBitmaps(drawBitmaps!!)

        // Apply matrix when zoom-dragging
        if (!tempMatrix.isIdentity) canvas.concat(tempMatrix)

        // DRAW BG/FG BITMAPS
        canvas.drawBitmap(drawBitmaps!!.backgroundBitmap, 0f, 0f, null)
        // Foreground goes over background; images live on the background bitmap, so strokes always
        // appear above them.
        canvas.drawBitmap(drawBitmaps!!.foregroundBitmap, 0f, 0f, null)

        // DRAW BORDERS
        drawBorders(canvas)

        // DRAW CURRENT ACTION
        val currentAction = currentAction

        if (currentAction != null) {
            if (currentAction is DrawingActionEraseV3) {
                // draw action in actual scale on the foreground canvas
                drawBitmaps!!.foregroundCanvas.setMatrix(null)
                // The eraser paints straight into the foreground bitmap in view pixels, with the
                // matrix removed and zoom passed as its scale, so it clears pixels while the user
                // is still dragging. The matrix is restored right after. Because this permanently
                // changes the bitmap, a cancelled erase needs setRedrawForeground.
                currentAction.draw(drawBitmaps!!.foregroundCanvas, zoom)
                drawBitmaps!!.foregroundCanvas.setMatrix(drawMatrix)

                if (dragStarted) {
                    // The pointer goes on the screen canvas, not the bitmap, so it vanishes once
                    // the drag ends.
                    currentAction.drawPointer(canvas)
                }
            } else {
                // Free strokes receive raw view coordinates from the drag callbacks, so they are
                // drawn on the screen canvas, after tempMatrix, and not through drawMatrix.
                currentAction.draw(canvas, 1f)
            }
        }
    }

    /**
     * Returning false when no bitmaps exist lets the event pass to other views.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawBitmaps == null) {
            return false
        }

        return touchHandler.onTouchEvent(event)
    }

    private fun handleDragStart(mx: Float, my: Float) {
        val currentAction = currentAction

        if (currentAction != null) {
            currentAction.onTouchDown(mx, my)
            invalidate()
        }
    }

    private fun handleDragMove(mx: Float, my: Float) {
        val currentAction = currentAction

        if (currentAction != null) {
            currentAction.onTouchMove(mx, my)
            invalidate()
        }
    }

    private fun handleDragEnd(mx: Float, my: Float) {
        val currentAction = currentAction

        if (currentAction != null) {
            currentAction.onTouchUp(mx, my)

            // Actions with fewer than two points are not passed to commitAction.
            if (currentAction.getPointsCount() > 1) {
                // Coordinates handed to the action here are view pixels; transformAction is what
                // converts them to page space.
                commitAction()
            }
        }
    }

    private fun handleCancelDrag() {
        val currentAction = currentAction

        if (currentAction != null) {
            // With THRESHOLD = 8, a cancelled stroke of 11 or more points is kept, and a shorter
            // one is discarded.
            if (currentAction.getPointsCount() > THRESHOLD + 2) {
                // Apply by default if points are higher than 10
                commitAction()
            } else {
                // When an action is cancelled
                // force redraw to update the foreground to remove the erase action that was cancelled
                if (currentAction is DrawingActionEraseV3 && currentAction.points.isNotEmpty()) {
                    // A cancelled erase has already cleared foreground pixels, so the foreground
                    // must be rebuilt from the draw list.
                    drawList.setRedrawForeground()
                }

                // Replaces the stroke with an empty one of the same class and paint, so drawing
                // can continue with no further setup.
                resetAction()
                invalidate()
            }
        }
    }

    /**
     * Simplifies the stroke and calls onApply. This view neither stores the action in drawList nor
     * clears currentAction here.
     */
    private fun commitAction() {
        val currentAction = currentAction

        if (currentAction != null) {
            // simplify only free draw actions if the option is enabled
            if (currentAction !is DrawingActionEraseV3) {
                if (lineSimplifyEnabled) {
                    currentAction.simplify()
                }
            }

            listener?.onApply()
        }
    }

    /**
     * Example: a 1080×1920 view and a 2000×3000 page give minScale = min(0.54, 0.64) = 0.54,
     * leftBound = 0 and topBound = (1920 − 1620) / 2 = 150.
     */
    private fun updatePageDimensions() {
        // Safety zone
        if (pageWidth == 0 || pageHeight == 0 || width == 0 || height == 0) return

        minScale = minOf(
            width.toFloat() / pageWidth,
            height.toFloat() / pageHeight
        )
        if (minScale == 0f) minScale = 1f
        // Center on screen
        leftBound = (width.toFloat() - pageWidth * minScale) / 2f
        topBound = (height.toFloat() - pageHeight * minScale) / 2f

        zoom = minScale

        // Grid spacing is recomputed for the fitted scale; it stays 0 until boardDisplayMetrics is
        // known.
        backgroundAction?.apply {
            setGridLineSpacing(boardDisplayMetrics?.let {
                GridUtils.calculateLineDistance(it, minScale, deviceDpi)
            }?.toFloat() ?: 0f)
            scale = minScale
        }

        // Only the translate and scale entries are overwritten, which replaces any zoom or pan the
        // user had applied.
        drawMatrix.getValues(drawMatrixValues)
        drawMatrixValues[Matrix.MTRANS_X] = leftBound
        drawMatrixValues[Matrix.MTRANS_Y] = topBound
        drawMatrixValues[Matrix.MSCALE_X] = zoom
        drawMatrixValues[Matrix.MSCALE_Y] = zoom
        drawMatrix.setValues(drawMatrixValues)

        // Calculate invert matrix
        drawMatrix.invert(invertMatrix)
        invertMatrix.getValues(invertMatrixValues)

        // Only the canvas matrices change here; no redraw flag is set on the DrawList.
        drawBitmaps?.apply {
            backgroundCanvas.setMatrix(drawMatrix)
            foregroundCanvas.setMatrix(drawMatrix)
            cacheForegroundCanvas.setMatrix(drawMatrix)
        }

        listener?.onApplyPageDimensions()

        invalidate()
    }

    /**
     * Breaks at the first position at or past lastErasePosition, so lockedActionsPosition must be
     * in ascending order.
     */
    private fun drawPreStartLockedActions(drawBitmaps: BitmapGroup) {
        // Only locked actions placed before the last erase are drawn on the background
        for (it in drawList.lockedActionsPosition) {
            val position = it
            if (position >= drawList.lastErasePosition) break
            // Entries must be DrawingAction or null; null entries are skipped.
            val action = drawList.drawings[position] as DrawingAction? ?: continue
            action.draw(drawBitmaps.backgroundCanvas, 1f)
            thumbnailBitmaps?.apply { action.draw(backgroundCanvas, 1f) }
        }
    }

    private fun eraseBackground(drawBitmaps: BitmapGroup) {
        // A non-empty hex string in color takes precedence over backgroundColor, with white as the
        // fallback. Color.parseColor throws IllegalArgumentException if the string is malformed.
        val color = if (!backgroundAction?.color.isNullOrEmpty()) {
            Color.parseColor(backgroundAction?.color)
        } else {
            backgroundAction?.backgroundColor ?: Color.WHITE
        }

        drawBitmaps.backgroundBitmap.eraseColor(color)
        thumbnailBitmaps?.apply { backgroundBitmap.eraseColor(color) }

        backgroundAction?.apply {
            // Drawn at the current matrix scale, so scale-dependent content such as the grid
            // matches the zoom.
            draw(drawBitmaps.backgroundCanvas, drawMatrixValues[Matrix.MSCALE_X])
        }

        // Runs after the fill, so locked actions that are not erased sit on top of the background
        // colour.
        drawPreStartLockedActions(drawBitmaps)
    }

    /**
     * Resets the foreground to a copy of the cache. Only the action range after the cache end must
     * then be repainted.
     */
    private fun eraseForeground(drawBitmaps: BitmapGroup) {
        drawBitmaps.foregroundBitmap.eraseColor(Color.TRANSPARENT)

        val cacheForegroundEndPosition = drawList.cacheForegroundEndPosition

        // Example: with a cache end of 12 and lastErasePosition 5, the cache holds strokes still
        // visible, so it is copied. With a cache end of 5 or less, the foreground stays
        // transparent.
        if (cacheForegroundEndPosition > drawList.lastErasePosition) {
            // copy cache content to fg
            drawBitmaps.foregroundCanvas.setMatrix(null)
            // Both bitmaps share the same pixel space, so the copy is made with no matrix; the
            // matrix is reset on the next line.
            drawBitmaps.foregroundCanvas.drawBitmap(drawBitmaps.cacheForegroundBitmap, 0f, 0f, null)
            drawBitmaps.foregroundCanvas.setMatrix(drawMatrix)
        }

        // The thumbnail copies its cache every time, without the lastErasePosition check used for
        // the screen bitmaps.
        thumbnailBitmaps?.apply {
            foregroundBitmap.eraseColor(Color.TRANSPARENT)
            foregroundCanvas.setMatrix(null)
            foregroundCanvas.drawBitmap(cacheForegroundBitmap, 0f, 0f, null)
            foregroundCanvas.setMatrix(thumbnailMatrix)
        }
    }

    /**
     * Paints the range [cacheForegroundStartPosition, cacheForegroundEndPosition) into the cache
     * bitmaps, skipping images and hidden actions. It then advances the start to the end, so the
     * next frame paints only new entries.
     */
    private fun drawCache(drawBitmaps: BitmapGroup) {
        val startPosition = drawList.cacheForegroundStartPosition
        val endPosition = drawList.cacheForegroundEndPosition
        for (index in startPosition until endPosition) {
            val action = drawList.drawings[index] as DrawingAction?
            // Bitmap don't load on cache
            if (action != null && !action.doNotDraw && action !is DrawingActionImage) {
                if (index >= drawList.cacheForegroundStartPosition) {
                    action.draw(drawBitmaps.cacheForegroundCanvas, 1f)
                    thumbnailBitmaps?.apply { action.draw(cacheForegroundCanvas, 1f) }
                }
            }
        }

        drawList.cacheForegroundStartPosition = drawList.cacheForegroundEndPosition
    }

    /**
     * Makes one pass from the smaller of the two start positions. Example: with background start
     * 3, foreground start 7 and end 10, images at 3–9 go to the background, and other actions only
     * at 7–9 go to the foreground. Both starts then move to the end.
     */
    private fun drawMainBitmaps(drawBitmaps: BitmapGroup) {
        // Images go to the background canvas, other actions to the foreground canvas
        var index = minOf(drawList.backgroundStartPosition, drawList.foregroundStartPosition)
        val endPosition = drawList.endPosition
        while (index < endPosition) {
            val action = drawList.drawings[index] as DrawingAction?
            if (action != null && !action.doNotDraw) {
                if (action is DrawingActionImage) {
                    if (index >= drawList.backgroundStartPosition) {
                        action.draw(drawBitmaps.backgroundCanvas, 1f)
                        thumbnailBitmaps?.apply { action.draw(backgroundCanvas, 1f) }
                    }
                } else {
                    if (index >= drawList.foregroundStartPosition) {
                        action.draw(drawBitmaps.foregroundCanvas, 1f)
                        thumbnailBitmaps?.apply { action.draw(foregroundCanvas, 1f) }
                    }
                }
            }
            index++
        }

        drawList.backgroundStartPosition = drawList.endPosition
        drawList.foregroundStartPosition = drawList.endPosition
    }

    /**
     * Called after tempMatrix is concatenated but computed from drawMatrixValues, so during a
     * gesture the strips move together with the page image.
     */
    private fun drawBorders(canvas: Canvas) {
        // 1. Vertical Left
        // The page starts to the right of the view's left edge.
        if (drawMatrixValues[Matrix.MTRANS_X] > 0) {
            canvas.drawRect(
                0f,
                0f,
                drawMatrixValues[Matrix.MTRANS_X],
                height.toFloat(),
                boundsPaint
            )
        }

        // 2. Vertical Right
        // The page ends before the view's right edge.
        if (width - drawMatrixValues[Matrix.MTRANS_X] > pageWidth * drawMatrixValues[Matrix.MSCALE_X]) {
            // The left edge simplifies to transX + pageWidth × scale, the page's right edge.
            // Example: width 1080, transX 100, page 800 at scale 1 gives 980 > 800, so the strip
            // is drawn from 900 to 1080.
            canvas.drawRect(
                width - (width - drawMatrixValues[Matrix.MTRANS_X] - (pageWidth * drawMatrixValues[Matrix.MSCALE_X])),
                0f,
                width.toFloat(),
                height.toFloat(),
                boundsPaint
            )
        }

        // 3. Horizontal Top
        // Case C: The drawing is moved down, so the top of the page
        // is now visible from the top of the screen.
        if (drawMatrixValues[Matrix.MTRANS_Y] > 0) {
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                drawMatrixValues[Matrix.MTRANS_Y],
                boundsPaint
            )
        }

        // 4. Horizontal Bottom
        // Case D: The drawing is moved up, or the bottom of the
        // screen is now showing the area below the page's end.
        if (height - drawMatrixValues[Matrix.MTRANS_Y] > pageHeight * drawMatrixValues[Matrix.MSCALE_Y]) {
            // Same pattern as the right strip: the top edge equals transY + pageHeight × scale.
            canvas.drawRect(
                0f,
                height - (height - drawMatrixValues[Matrix.MTRANS_Y] - (pageHeight * drawMatrixValues[Matrix.MSCALE_Y])),
                width.toFloat(),
                height.toFloat(),
                boundsPaint
            )
        }
    }

    /**
     * Expects page coordinates. It searches from the newest action down to just above
     * lastErasePosition. The first shape, text or unlocked image containing the point is hidden
     * with doNotDraw and scheduled for redraw, and a copy carrying the original's id as targetId
     * goes to the listener.
     */
    private fun selectAction(x: Float, y: Float) {
        var index = drawList.endPosition - 1
        val lastErasePosition = drawList.lastErasePosition

        // Example: endPosition 5 and lastErasePosition 4 give index 4, and 5 > 4 means no
        // selectable action is left.
        if (lastErasePosition + 1 > index) return

        while (index != lastErasePosition) {
            // CLEAR ACTION: do not select anything under it
            if (drawList.drawings[index] is ClearAction) return
            val action = drawList.drawings[index] as DrawingAction?

            if (action != null && !action.doNotDraw) {

                if (action is DrawingActionShape && action.contains(x, y)) {
                    val middleAction = action.copy()
                    middleAction.isDragStarted = true
                    // The !! throws if the matched action has no id.
                    middleAction.targetId = action.id!!

                    action.doNotDraw = true
                    drawList.setRedrawActionPosition(action, index)
                    invalidate()
                    listener?.showShapeBox(middleAction)
                    return
                }

                if (action is DrawingActionText && action.contains(x, y)) {
                    val middleAction = action.copy()
                    middleAction.isDragStarted = true
                    middleAction.targetId = action.id!!

                    action.doNotDraw = true
                    drawList.setRedrawActionPosition(action, index)
                    invalidate()
                    listener?.showTextBox(middleAction)
                    return
                }

                if (action is DrawingActionImage && action !is DrawingActionLockedImage && action.contains(x, y)) {
                    // An unlocked image without a file name ends the whole search; actions beneath
                    // it are not checked.
                    if (action.imageFileName == null) return

                    val middleAction = action.copy()
                    middleAction.isDragStarted = true
                    middleAction.targetId = action.id!!

                    action.doNotDraw = true
                    drawList.setRedrawActionPosition(action, index)
                    invalidate()
                    listener?.showImageBox(middleAction)
                    return
                }
            }

            index--
        }
    }

    fun setDrawingEnabled(enabled: Boolean) {
        touchHandler.setDragEnabled(enabled)
    }

    /**
     * Same values return early; otherwise the page is re-fitted, which also resets zoom.
     */
    fun setPageSizes(width: Int, height: Int) {
        if (width == pageWidth && height == pageHeight) return

        pageWidth = width
        pageHeight = height

        updatePageDimensions()
    }

    /**
     * Canvases get the current drawMatrix right away, and a full redraw repaints every action into
     * the new bitmaps.
     */
    fun setDrawBitmaps(backgroundBitmap: Bitmap, foregroundBitmap: Bitmap, cacheForegroundBitmap: Bitmap) {
        drawBitmaps = BitmapGroup(backgroundBitmap, foregroundBitmap, cacheForegroundBitmap)
        drawBitmaps!!.backgroundCanvas.setMatrix(drawMatrix)
        drawBitmaps!!.foregroundCanvas.setMatrix(drawMatrix)
        drawBitmaps!!.cacheForegroundCanvas.setMatrix(drawMatrix)

        drawList.setFullRedraw()
        invalidate()
    }

    fun setThumbnailBitmaps(backgroundBitmap: Bitmap, foregroundBitmap: Bitmap, cacheForegroundBitmap: Bitmap) {
        // pageWidth must already be set. Example: a 2000-wide page and a 200-wide thumbnail give
        // scale 0.1 on both axes.
        val scale = backgroundBitmap.width.toFloat() / pageWidth.toFloat()
        thumbnailMatrix.setScale(scale, scale)
        thumbnailBitmaps = BitmapGroup(backgroundBitmap, foregroundBitmap, cacheForegroundBitmap)
        thumbnailBitmaps!!.backgroundCanvas.setMatrix(thumbnailMatrix)
        thumbnailBitmaps!!.foregroundCanvas.setMatrix(thumbnailMatrix)
        thumbnailBitmaps!!.cacheForegroundCanvas.setMatrix(thumbnailMatrix)

        drawList.setFullRedraw()
        invalidate()
    }

    fun setDrawList(drawList: DrawList) {
        this.drawList = drawList
        this.drawList.setFullRedraw()

        invalidate()
    }

    fun setBackgroundAction(backgroundAction: ChangeBackgroundAction, boardDisplayMetrics: DisplayMetrics) {
        backgroundAction.apply {
            // Spacing here uses the current zoom, while scale is set to minScale, as
            // updatePageDimensions also does.
            setGridLineSpacing(GridUtils.calculateLineDistance(boardDisplayMetrics, zoom, deviceDpi).toFloat())
            scale = minScale
        }
        // Stored for later grid recalculations in updatePageDimensions, resetScale and
        // onScaleFinish.
        this.boardDisplayMetrics = boardDisplayMetrics

        this.backgroundAction = backgroundAction
        drawList.setRedrawBackground()

        invalidate()
    }

    /**
     * Does nothing when no background action is set. type is always replaced, even with null,
     * while a null color keeps both stored colours.
     */
    fun setBackgroundType(type: String?, color: Int?) {
        backgroundAction?.apply {
            this.type = type
            color?.let {
                backgroundColor = it
                this.color = it.toHex()
            }
        }?.let {
            drawList.setRedrawBackground()
            invalidate()
        }
    }

    fun setCurrentAction(action: DrawingActionFreeV3) {
        // In select mode the given action is dropped, so no stroke can start.
        currentAction = if (selectActionModeEnabled) null else action
    }

    fun updateStrokeColor(color: Int) {
        val currentAction = currentAction ?: return
        // Assigning color also overwrites alpha from the colour's own alpha bits, so the previous
        // alpha is saved and restored.
        val alpha = currentAction.paint.alpha

        currentAction.paint.color = color
        currentAction.paint.alpha = alpha

        invalidate()
    }

    fun updateStrokeWidth(width: Float) {
        val currentAction = currentAction ?: return

        // The width is multiplied by zoom because strokes are drawn in view pixels. Example: width
        // 4 at zoom 2 draws 8 px, and transformAction's division by zoom gives 4 again.
        currentAction.paint.strokeWidth = width * (zoom / 1f)

        invalidate()
    }

    /**
     * Unlike resetAction, this leaves currentAction null, so setCurrentAction must be called
     * before the next stroke.
     */
    fun cancelCurrentAction() {
        val currentAction = currentAction ?: return

        if (currentAction is DrawingActionEraseV3 && currentAction.points.isNotEmpty()) {
            drawList.setRedrawForeground()
        }

        this.currentAction = null

        invalidate()
    }

    fun setSelectActionModeEnabled(enabled: Boolean) {
        selectActionModeEnabled = enabled

        if (selectActionModeEnabled) {
            currentAction = null
        }
    }

    fun resetAction() {
        val action = currentAction ?: return

        // ActionFactory builds a new instance of the same class, and the cast assumes it is a
        // DrawingActionFreeV3. The paint is copied rather than shared, so colour, width and alpha
        // carry over.
        with(ActionFactory.newAction(action::class.java) as DrawingActionFreeV3) {
            paint = Paint(action.paint)

            this@DrawingView.currentAction = this
        }
    }

    /**
     * Passes the inverse matrix's translation and x scale; only x is passed because drawMatrix
     * scales both axes equally. Example: translate (0, 150) at scale 0.54 inverts to scale ≈ 1.852
     * and y translation ≈ −277.8.
     */
    fun transformAction(action: DrawingAction) {
        action.transform(
            invertMatrixValues[Matrix.MTRANS_X],
            invertMatrixValues[Matrix.MTRANS_Y],
            invertMatrixValues[Matrix.MSCALE_X]
        )
        action.resetPaint()
        // Divides by zoom after resetPaint, which reverses the multiplication done in
        // updateStrokeWidth.
        action.setStrokeWidth(action.paint.strokeWidth / zoom)
    }

    /**
     * RGB_565 has no alpha. Transparent foreground pixels show the background, and the result is
     * opaque.
     */
    fun createThumbnail(): Bitmap? {
        thumbnailBitmaps ?: return null

        val bitmap = Bitmap.createBitmap(
            thumbnailBitmaps!!.foregroundBitmap.width,
            thumbnailBitmaps!!.foregroundBitmap.height,
            Bitmap.Config.RGB_565
        ).apply {
            val canvas = Canvas(this)
            canvas.drawBitmap(thumbnailBitmaps!!.backgroundBitmap, 0f, 0f, null)
            canvas.drawBitmap(thumbnailBitmaps!!.foregroundBitmap, 0f, 0f, null)
        }

        return bitmap
    }

    /**
     * Restores the fitted layout and discards any gesture offset still in tempMatrix. It then
     * requests a full redraw because the bitmaps were rendered at the old scale.
     */
    fun resetScale() {
        zoom = minScale

        drawMatrixValues[Matrix.MTRANS_X] = leftBound
        drawMatrixValues[Matrix.MTRANS_Y] = topBound
        drawMatrixValues[Matrix.MSCALE_X] = zoom
        drawMatrixValues[Matrix.MSCALE_Y] = zoom
        drawMatrix.setValues(drawMatrixValues)

        drawBitmaps?.apply {
            backgroundCanvas.setMatrix(drawMatrix)
            foregroundCanvas.setMatrix(drawMatrix)
            cacheForegroundCanvas.setMatrix(drawMatrix)
        }

        backgroundAction?.apply {
            // Non-null here, because backgroundAction is only ever set together with
            // boardDisplayMetrics.
            setGridLineSpacing(GridUtils.calculateLineDistance(
                boardDisplayMetrics!!,
                zoom,
                deviceDpi
            ).toFloat())
        }

        // Calculate invert matrix
        drawMatrix.invert(invertMatrix)
        invertMatrix.getValues(invertMatrixValues)

        tempMatrix.reset()
        listener?.onResized()

        drawList.setFullRedraw()
        invalidate()
    }

    /**
     * Only drops the references; onDraw and onTouchEvent then do nothing until setDrawBitmaps is
     * called again.
     */
    fun releaseBitmaps() {
        drawBitmaps = null
        thumbnailBitmaps = null
    }

    /**
     * These forward to TouchListener so callers outside the touch pipeline can drive the same
     * pinch logic.
     */
    fun onScaleStart(handler: TouchHandler) {
        touchListener.onScaleStart(handler)
    }

    fun onScaleMove(handler: TouchHandler) {
        touchListener.onScaleMove(handler)
    }

    fun onScaleFinish() {
        touchListener.onScaleFinish()
    }

    private inner class TouchListener(resources: Resources) : TouchHandler.ScaleListener, TouchHandler.DragListener {
        private val threshold: Float
        private var gestureType = 0
        private var initialPointersSpan = 0f
        private var initialFocusX = 0f
        private var initialFocusY = 0f

        init {
            // Example: 8 dp at density 2.75 gives a threshold of 22 px.
            threshold =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THRESHOLD.toFloat(), resources.displayMetrics)
        }

        /**
         * Taps select only in select mode with no stroke active; the point is mapped into page
         * coordinates first.
         */
        override fun onSingleTapUp(handler: TouchHandler, x: Float, y: Float) {
            if (currentAction == null && selectActionModeEnabled) {
                val point = floatArrayOf(x, y)
                invertMatrix.mapPoints(point)
                selectAction(point[0], point[1])
            }
        }

        override fun onStartDrag(handler: TouchHandler, x: Float, y: Float) {
            dragStarted = true
            handleDragStart(x, y)
        }

        override fun onMoveDrag(handler: TouchHandler, x: Float, y: Float) {
            handleDragMove(x, y)
        }

        override fun onFinishDrag(handler: TouchHandler, x: Float, y: Float) {
            dragStarted = false
            handleDragEnd(x, y)
        }

        override fun onCancelDrag() {
            dragStarted = false
            handleCancelDrag()
        }

        /**
         * Records the starting span and focus that onScaleMove compares against for
         * classification.
         */
        override fun onScaleStart(handler: TouchHandler) {
            initialPointersSpan = handler.currSpan
            initialFocusX = handler.focusX
            initialFocusY = handler.focusY

            val scale = zoom / minScale
            scaleListener?.onScaleBegin(scale)
        }

        override fun onScaleMove(handler: TouchHandler) {
            var fx = handler.focusX
            var fy = handler.focusY
            // A span change larger than the focus movement points to a pinch, otherwise to a pan.
            // The classification only switches once the change since the recorded start passes
            // threshold, and it stays until the other test passes. Example: span 300→310 with
            // focus moved 4 favours pinch.
            val focusDist = calculateDistance(fx, fy, handler.prevFocusX, handler.prevFocusY)

            // Detect scale or move gesture
            if (Math.abs(handler.prevSpan - handler.currSpan) > focusDist) {
                if (Math.abs(handler.prevSpan - initialPointersSpan) > threshold) {
                    gestureType = GESTURE_TYPE_SCALE
                    initialFocusX = fx
                    initialFocusY = fy
                    initialPointersSpan = handler.currSpan
                }
            } else {
                if (calculateDistance(fx, fy, initialFocusX, initialFocusY) > threshold) {
                    gestureType = GESTURE_TYPE_MOVE
                    initialFocusX = fx
                    initialFocusY = fy
                    initialPointersSpan = handler.currSpan
                }
            }

            var scaleFactor = handler.scaleFactor

            // Prevent from going too far
            val posScale = zoom * scaleFactor

            // Calculate focus delta
            var dx = fx - handler.prevFocusX
            var dy = fy - handler.prevFocusY

            // When the page fits horizontally at the new scale, the horizontal pan is dropped and
            // the pinch pivots on the view centre.
            if (pageWidth * posScale <= width) {
                // Apply focus only if scale < min scale
                fx = width / 2f
                dx = 0f
            }
            if (pageHeight * posScale <= height) {
                // Apply focus only if scale < min scale
                fy = height / 2f
                dy = 0f
            }

            // Set matrix transformations
            if (gestureType == GESTURE_TYPE_MOVE) {
                tempMatrix.postTranslate(dx, dy)
            }
            if (gestureType == GESTURE_TYPE_SCALE) {
                // Accumulates the product of per-event factors; example: zoom 1.0 then factors 1.1
                // and 1.1 give 1.21.
                zoom = posScale

                if (zoom < minScale) {
                    // Limit return to min scale
                    zoom = minScale

                    tempMatrix.getValues(tempMatrixValues)
                    // Sets the temporary scale so drawMatrix scale × temp scale equals minScale.
                    // Example: a draw scale of 1.0 and minScale 0.54 give 0.54. The translation is
                    // fixed afterwards by adjustMatrixBounds.
                    tempMatrixValues[Matrix.MSCALE_X] = minScale / drawMatrixValues[Matrix.MSCALE_X]
                    tempMatrixValues[Matrix.MSCALE_Y] = minScale / drawMatrixValues[Matrix.MSCALE_Y]
                    tempMatrix.setValues(tempMatrixValues)
                } else if (posScale > DEF_MAX_SCALE) {
                    // Limit zoom to max scale
                    zoom = DEF_MAX_SCALE

                    tempMatrix.getValues(tempMatrixValues)
                    // Same clamp at the top, so the combined scale equals DEF_MAX_SCALE = 5.
                    tempMatrixValues[Matrix.MSCALE_X] = DEF_MAX_SCALE / drawMatrixValues[Matrix.MSCALE_X]
                    tempMatrixValues[Matrix.MSCALE_Y] = DEF_MAX_SCALE / drawMatrixValues[Matrix.MSCALE_Y]
                    tempMatrix.setValues(tempMatrixValues)
                } else {
                    tempMatrix.postScale(scaleFactor, scaleFactor, fx, fy)
                }
            }

            adjustMatrixBounds()

            val scale = zoom / minScale
            // The combined translation of drawMatrix followed by tempMatrix is tempTrans +
            // drawTrans × tempScale. It is negated and divided by minScale to give the page offset
            // in fitted-scale units.
            scaleListener?.onScale(
                -(tempMatrixValues[Matrix.MTRANS_X] + drawMatrixValues[Matrix.MTRANS_X] * tempMatrixValues[Matrix.MSCALE_X]) / minScale,
                -(tempMatrixValues[Matrix.MTRANS_Y] + drawMatrixValues[Matrix.MTRANS_Y] * tempMatrixValues[Matrix.MSCALE_Y]) / minScale,
                scale
            )

            invalidate()
        }

        /**
         * Folds the gesture into drawMatrix, with draw applied first and temp after. It then
         * refreshes the cached values, the inverse and the canvases, recomputes the grid, and
         * resets tempMatrix. The full redraw is needed because the bitmaps hold content drawn at
         * the old scale.
         */
        override fun onScaleFinish() {
            val scale = zoom / minScale
            scaleListener?.onScaleEnd(scale)

            // Save transformations
            drawMatrix.postConcat(tempMatrix)
            drawMatrix.getValues(drawMatrixValues)

            // Calculate invert matrix
            drawMatrix.invert(invertMatrix)
            invertMatrix.getValues(invertMatrixValues)

            drawBitmaps?.apply {
                backgroundCanvas.setMatrix(drawMatrix)
                foregroundCanvas.setMatrix(drawMatrix)
                cacheForegroundCanvas.setMatrix(drawMatrix)
            }
            listener?.onResized()

            val lineSpacing = if (boardDisplayMetrics != null) {
                GridUtils.calculateLineDistance(boardDisplayMetrics!!, zoom, deviceDpi)
            } else {
                0.0
            }
            backgroundAction?.apply {
                setGridLineSpacing(lineSpacing.toFloat())
            }

            // Clear temp matrix
            tempMatrix.reset()
            // Force draw on redraw
            drawList.setFullRedraw()
            invalidate()
        }

        /**
         * Clamps the combined translation. When the zoomed page is wider than the view, lBound is
         * 0 and x stays within [width − pageWidth × zoom, 0]. Example: width 1080, page 2000 at
         * zoom 1 gives [−920, 0], so no gap opens at either edge.
         */
        private fun adjustMatrixBounds() {
            tempMatrix.getValues(tempMatrixValues)

            val lBound = if (pageWidth * zoom <= width) leftBound else 0f
            // currX
            if (tempMatrixValues[Matrix.MTRANS_X] + drawMatrixValues[Matrix.MTRANS_X] * tempMatrixValues[Matrix.MSCALE_X] >= lBound) {
                tempMatrixValues[Matrix.MTRANS_X] =
                    lBound - drawMatrixValues[Matrix.MTRANS_X] * tempMatrixValues[Matrix.MSCALE_X]
            } else if (tempMatrixValues[Matrix.MTRANS_X] + drawMatrixValues[Matrix.MTRANS_X] * tempMatrixValues[Matrix.MSCALE_X] < width - pageWidth * zoom - lBound) {
                tempMatrixValues[Matrix.MTRANS_X] =
                    width - pageWidth * zoom - lBound - drawMatrixValues[Matrix.MTRANS_X] * tempMatrixValues[Matrix.MSCALE_X]
            }

            // Same clamp vertically, using topBound when the page fits in height.
            val tBound = if (pageHeight * zoom <= height) topBound else 0f
            // currY
            if (tempMatrixValues[Matrix.MTRANS_Y] + drawMatrixValues[Matrix.MTRANS_Y] * tempMatrixValues[Matrix.MSCALE_Y] > tBound) {
                tempMatrixValues[Matrix.MTRANS_Y] =
                    tBound - drawMatrixValues[Matrix.MTRANS_Y] * tempMatrixValues[Matrix.MSCALE_Y]
            } else if (tempMatrixValues[Matrix.MTRANS_Y] + drawMatrixValues[Matrix.MTRANS_Y] * tempMatrixValues[Matrix.MSCALE_Y] < height - pageHeight * zoom - tBound) {
                tempMatrixValues[Matrix.MTRANS_Y] =
                    height - pageHeight * zoom - tBound - drawMatrixValues[Matrix.MTRANS_Y] * tempMatrixValues[Matrix.MSCALE_Y]
            }

            // Writes the clamped values back; onScaleMove then reads tempMatrixValues for the
            // onScale report.
            tempMatrix.setValues(tempMatrixValues)
        }
    }
}
