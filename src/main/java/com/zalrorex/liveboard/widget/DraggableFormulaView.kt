/*
 * A view that places, moves and resizes a LaTeX formula on the board, keeping a
 * DrawingActionFormula and on-screen handles in sync. LaTeX text is converted to an SVG through
 * LatexToSVGService, then rendered into a picture coloured with the action's paint and stored on
 * the action. Touches go through TouchHandler into TouchListener and DragListener, which move or
 * scale the action. Corner handles, the zoom handle and the toolbar each change the action
 * directly. After any change, updatePoints maps the action's bounds through drawMatrix to place
 * the handles and the toolbar, and the dashed frame is drawn in onDraw. Outside callers get edit,
 * copy, cancel, apply and scale events through Listener.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.drawing.TransformedDragListener
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.DrawingUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.widget.redesign.toolbar.FormulaToolBar
import kotlin.math.abs

class DraggableFormulaView : DraggableView {

    interface Listener {
        fun onShowEdit(formula: String?, color: Int)
        fun onCopy()
        fun onCancel()
        fun onApply()
        fun onScaleStart(handler: TouchHandler)
        fun onScaleMove(handler: TouchHandler)
        fun onScaleFinish()
    }

    /**
     * The application context is passed in, so the service instance is not tied to this view's
     * context.
     */
    private val javascriptService = LatexToSVGService.getInstance(context.applicationContext as Application)
    private val toolbarContainer = FormulaToolBar(context, null)
    private val scaleCornerView = ImageView(context)

    private val dragPoints = ArrayList<DragPoint>()
    private var touchType = TouchType.NONE
    private val touchListener = TouchListener()
    private val touchHandler = TouchHandler(context, touchListener, touchListener)
    var listener: Listener? = null

    private var minDragTolerance = dpToPixel(4f, context)

    private val dragPointSize = resources.getDimension(R.dimen.shape_resize_button_size).toInt()
    private val outlineMargin = dpToPixel(4f, context)
    /**
     * Gap between the formula bounds and the dashed frame or the handle centres, in screen pixels.
     * It uses integer division of dragPointSize, so a 25 px handle adds 12.
     */
    internal val outline = outlineMargin + dragPointSize / 2

    private val scaleCornerViewSize = dpToPixel(30f, context)
    private val scaleCornerPadding = dpToPixel(4f, context)
    /**
     * Offset that places the zoom icon's visible corner against the dashed frame: the view size
     * minus its bottom and right padding, minus outline, minus 2.
     */
    private val scaleCornerOutline = scaleCornerViewSize - scaleCornerPadding - outline - 2
    private val dashedLineRectPaint = DrawingUtils.createDashPaint(context)
    private var toolbarWidth = 0f
    private var toolbarHeight = 0f
    private val toolbarPoint = ArrayPointF()
    private val cornerResizePoint = ArrayPointF()
    /**
     * Left, top, right and bottom of the action's bounds after mapping through drawMatrix, filled
     * in updateScaleViewPosition and read by onDraw.
     */
    private val dashedRectPoints = FloatArray(4)
    /**
     * Passed to the toolbar each time the resize box is shown; resetAction sets it from isCopy.
     */
    private var showCopyButton = false


    /**
     * The last SVG the service produced. It stays null until a conversion succeeds, and
     * reRenderSvg does nothing while it is null.
     */
    private var svg: SVG? = null
    internal lateinit var formulaAction: DrawingActionFormula

    val action: DrawingActionFormula
        get() = formulaAction

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The action must exist before init(), because init creates one DragPoint per vertex of
        // the action.
        formulaAction = ActionFactory.newAction(DrawingActionFormula::class.java) as DrawingActionFormula
        clipChildren = false
        init()
        resetAction(formulaAction)
    }

    constructor(context: Context, formulaAction: DrawingActionFormula, isCopy: Boolean = false) : super(context) {
        clipChildren = false
        this.formulaAction = formulaAction
        // init() runs before resetAction, so the drag points and the toolbar exist when
        // resetAction calls updatePoints.
        init()
        resetAction(formulaAction, isCopy)
    }

    private fun initToolBar() {
        toolbarContainer.run {
            // If the toolbar already has a valid layout its size is read now; otherwise a one-shot
            // listener waits for the first layout. The toolbar position depends on its width and
            // height.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                toolbarWidth = width.toFloat()
                toolbarHeight = height.toFloat()
                updatePoints()
            } else {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself so the size is captured only once.
                        v.removeOnLayoutChangeListener(this)
                        toolbarWidth = v.width.toFloat()
                        toolbarHeight = v.height.toFloat()
                        updatePoints()
                    }
                })
            }

            onDeleteClick {
                listener?.onCancel()
                hideResizeBox()
            }

            onCopyClick {
                listener?.onCopy()
            }

            onEditClicked {
                AnalyticsUtils.logEvent("formula_edit")
                listener?.onShowEdit(formulaAction.latex, formulaAction.paint.color)
            }

            this@DraggableFormulaView.addView(
                this,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            )

            // The copy button starts hidden; showResizeBox later applies showCopyButton.
            updateCopyButtonVisibility(false)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun init() {
        scaleCornerView.run {
            setImageResource(R.drawable.ic_shape_zoom)
            visibility = View.INVISIBLE
            setPadding(0, 0, scaleCornerPadding, scaleCornerPadding)
            setOnTouchListener(
                TouchTranslateHandler(object : TouchTranslateHandler.OnTranslateListener {
                    override fun onTranslate(deltaX: Float, deltaY: Float) {
                        // The screen-space finger movement is scaled by the inverse matrix entries
                        // at indices 0 and 4 before resizing the action's corner.
                        formulaAction.resizeCorner(
                            deltaX * invertMatrixValues[0],
                            deltaY * invertMatrixValues[4]
                        )
                        // The toolbar and the handles stay hidden while the user drags, and
                        // reappear in onTranslateEnd.
                        hideResizeBox()
                        updateScaleViewPosition()
                        this@DraggableFormulaView.invalidate()
                    }

                    override fun onTranslateEnd() {
                        showResizeBox()
                    }
                })
            )
        }
        addView(
            scaleCornerView,
            FrameLayout.LayoutParams(scaleCornerViewSize, scaleCornerViewSize)
        )

        // One handle view per vertex; each DragPoint keeps its index so setPoint moves the right
        // vertex.
        for (i in 0 until formulaAction.verticesCount) {
            val point = DragPoint(context, i)
            addView(
                point.pointView,
                FrameLayout.LayoutParams(dragPointSize, dragPointSize)
            )
            dragPoints.add(point)
        }


        initToolBar()

        // Without this, a FrameLayout skips onDraw, and neither the formula nor the dashed frame
        // would appear.
        setWillNotDraw(false)
    }


    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until the formula has been placed. The action draws in its own
        // coordinates under drawMatrix, and the dashed frame is drawn afterwards in screen
        // coordinates, padded by outline.
        if (formulaAction.isDragStarted) {
            val count = canvas.save()
            canvas.concat(drawMatrix)
            formulaAction.draw(canvas, 1f)
            canvas.restoreToCount(count)

            val leftTopX = dashedRectPoints[0]
            val leftTopY = dashedRectPoints[1]
            val rightBottomX = dashedRectPoints[2]
            val rightBottomY = dashedRectPoints[3]

            canvas.drawRect(
                leftTopX - outline, leftTopY - outline,
                rightBottomX + outline, rightBottomY + outline,
                dashedLineRectPaint
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        touchHandler.onTouchEvent(event)
        // Returning true keeps this view receiving the rest of every gesture, even when the
        // handler ignores an event.
        return true
    }


    /**
     * When the board's matrix changes, the handles and the toolbar are repositioned and the view
     * is redrawn.
     */
    override fun onMatrixChanged() {
        super.onMatrixChanged()
        updatePoints()
        invalidate()
    }


    /**
     * Create new FormulaAction and init
     */
    fun resetAction() {
        // Creates a fresh action of the same runtime class as the current one.
        formulaAction = ActionFactory.newAction(formulaAction.javaClass) as DrawingActionFormula
        resetAction(formulaAction, false)
    }

    /**
     * Reset this view from formulaAction, sync rendering and bounds
     */
    fun resetAction(formulaAction: DrawingActionFormula, isCopy: Boolean = false) {
        this.formulaAction = formulaAction
        // Clearing the old SVG means a stale formula cannot be re-rendered while the new
        // conversion is pending.
        svg = null
        // Conversion is asynchronous, so the picture and the ideal bounds are only set when the
        // callback runs.
        formulaAction.latex?.let { setLatex(it) }
        showCopyButton = isCopy
        if (formulaAction.isDragStarted) {
            updatePoints()
            showResizeBox()
        } else {
            hideResizeBox()
        }
    }

    fun setFormulaColor(color: Int) {
        formulaAction.paint.color = color
        reRenderSvg()
    }

    fun setFormula(formula: String) {
        formulaAction.latex = formula
        setLatex(formula)
        // The formula counts as placed right away, so the resize box shows even before the SVG
        // arrives.
        formulaAction.isDragStarted = true
        showResizeBox()
        invalidate()
    }

    private fun setLatex(latex: String) {
        // Results without an SVG, or with a documentWidth of -1, are dropped, leaving the previous
        // svg and picture in place.
        javascriptService.convertToSvgObj(latex, SVGCallback@{ svg, error ->
            if (svg == null) {
                return@SVGCallback
            } else if (svg.documentWidth == -1f) {
                return@SVGCallback
            }

            this.svg = svg
            // latex is stored again here, so the action's text matches the SVG that was actually
            // rendered.
            formulaAction.latex = latex

            reRenderSvg()
        })
    }

    private fun reRenderSvg() {
        if (svg == null) {
            return
        }
        // Alpha is dropped and the colour is injected as CSS. For example, 0xFF3366CC masked with
        // 0xFFFFFF gives 0x3366CC, which formats as "#3366CC".
        val color = formulaAction.paint.color and 0xFFFFFF
        val hexColor = String.format("#%06X", color)
        val css = "svg { color: $hexColor; }"
        val svgPict = svg!!.renderToPicture(
            RenderOptions.create().css(css)
        )
        formulaAction.picture = svgPict

        // When the action is ideal, it is given the SVG's size in pixels, centred in this view,
        // then mapped back into action coordinates. For example, a 1000 px wide view and a 200 px
        // wide formula give startX = 400.
        if (formulaAction.isIdeal) {
            val formulaWidth = dpToPixel(svg!!.documentWidth, context)
            val formulaHeight = dpToPixel(svg!!.documentHeight, context)
            val startX = (width - formulaWidth) / 2f
            val startY = (height - formulaHeight) / 2f
            val rect = RectF(
                startX,
                startY,
                startX + formulaWidth,
                startY + formulaHeight
            )
            // The rect is computed in screen pixels, so invertMatrix converts it to the board
            // space that setPoints expects.
            invertMatrix.mapRect(rect)

            formulaAction.setPoints(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
            )
            updatePoints()
        }
        invalidate()
    }

    internal fun showResizeBox() {
        // Positions are refreshed first, so the handles do not flash at stale coordinates when
        // they become visible.
        updatePoints()
        toolbarContainer.visibility = View.VISIBLE
        scaleCornerView.visibility = View.VISIBLE
        dragPoints.forEach { it.show() }
        toolbarContainer.updateCopyButtonVisibility(showCopyButton)
    }


    internal fun hideResizeBox() {
        // The toolbar is GONE while the handles are only INVISIBLE.
        toolbarContainer.visibility = View.GONE
        scaleCornerView.visibility = INVISIBLE
        dragPoints.forEach { it.hide() }
    }

    /**
     * Order matters only in that each step reads the action's current bounds;
     * updateScaleViewPosition also refreshes dashedRectPoints for onDraw.
     */
    internal fun updatePoints() {
        updateDragPoints()
        updateToolBarPosition()
        updateScaleViewPosition()
    }

    private fun updateDragPoints() {
        // The outline is a fixed screen distance; scaling it by the inverse matrix keeps the
        // handles the same pixel distance from the formula at any zoom.
        val offsetX = outline * invertMatrixValues[0]
        val offsetY = outline * invertMatrixValues[4]
        // The action writes each handle position in its own coordinates into the DragPoint
        // objects, which are then mapped to the screen and applied to their views.
        formulaAction.getDragPoints(offsetX, offsetY, dragPoints)
        dragPoints.forEach {
            it.transform(drawMatrix)
            it.updateView()
        }
    }

    private fun updateToolBarPosition() {
        val offsetX = toolbarWidth * invertMatrixValues[0]
        val offsetY = toolbarHeight * invertMatrixValues[4]
        val transX = invertMatrixValues[2]
        val transY = invertMatrixValues[5]
        // Must run before the call below, because boardOffset's display size and offsets are
        // passed into it.
        calculateBoardOffsets()
        // Computes toolbarPoint in action coordinates from the toolbar size, the inverse
        // translation, the display bounds and a margin of outline plus 16dp, then maps it to the
        // screen.
        formulaAction.getRemovePoint(
            offsetX, offsetY,
            0f, 0f, transX, transY,
            toolbarPoint, null,
            boardOffset.displayWidth.toInt(),
            boardOffset.displayHeight.toInt(),
            boardOffset, (outline + dpToPixel(16f, context)) * invertMatrixValues[0],
            0f
        )

        toolbarPoint.transform(drawMatrix)
        toolbarContainer.x = toolbarPoint.x
        toolbarContainer.y = toolbarPoint.y
    }


    private fun updateScaleViewPosition() {
        val offsetX = scaleCornerOutline * invertMatrixValues[0]
        val offsetY = scaleCornerOutline * invertMatrixValues[4]
        formulaAction.getCornerResizePoint(offsetX, offsetY, cornerResizePoint)

        cornerResizePoint.transform(drawMatrix)
        scaleCornerView.x = cornerResizePoint.x
        scaleCornerView.y = cornerResizePoint.y

        dashedRectPoints[0] = formulaAction.start
        dashedRectPoints[1] = formulaAction.top
        dashedRectPoints[2] = formulaAction.end
        dashedRectPoints[3] = formulaAction.bottom
        // Maps both corners in place, so dashedRectPoints holds screen coordinates for onDraw.
        drawMatrix.mapPoints(dashedRectPoints)
    }

    /**
     * A vertex handle whose x and y hold its screen position after updateDragPoints; pointIndex
     * selects the vertex of the action it edits.
     */
    private inner class DragPoint(context: Context, var pointIndex: Int) : ArrayPointF() {
        val pointView = ImageView(context)

        inner class TouchListener : TouchTranslateHandler.OnTranslateListener {
            override fun onTranslate(deltaX: Float, deltaY: Float) {
                // The delta is applied in screen space, then the point is converted back to action
                // coordinates for setPoint along with the same outline offset used when reading
                // the handles.
                x += deltaX
                y += deltaY
                transformedPoint.set(x, y)
                transformedPoint.transform(invertMatrix)
                val offsetX = outline * invertMatrixValues[0]
                val offsetY = outline * invertMatrixValues[4]
                formulaAction.setPoint(
                    pointIndex, offsetX, offsetY,
                    transformedPoint
                )
                hideResizeBox()
                updatePoints()
                invalidate()

            }

            override fun onTranslateEnd() {
                showResizeBox()
            }

        }

        /**
         * Scratch point reused on every move, so no new point is allocated per event.
         */
        internal val transformedPoint = ArrayPointF()

        init {
            pointView.run {
                setImageResource(R.drawable.ic_shape_resize)
                visibility = INVISIBLE
                setOnTouchListener(TouchTranslateHandler(TouchListener()))
            }
        }

        fun updateView() {
            // Centres the handle image on the point.
            pointView.x = x - dragPointSize / 2
            pointView.y = y - dragPointSize / 2
        }

        fun show() {
            pointView.visibility = VISIBLE
        }

        fun hide() {
            pointView.visibility = INVISIBLE
        }
    }

    private inner class DragListener : TransformedDragListener.Listener {
        override fun onStartDrag(x: Float, y: Float) {

        }

        override fun onMoveDrag(
            initialX: Float,
            initialY: Float,
            prevX: Float,
            prevY: Float,
            x: Float,
            y: Float
        ) {
            // Until the finger has moved more than minDragTolerance from the start on either axis,
            // nothing moves. The move that crosses the threshold only switches to DRAG, and
            // translation begins with the next move. For example, with a tolerance of 8 px, a 5 px
            // wobble is ignored.
            if (touchType != TouchType.DRAG) {
                val deltaX = abs(x - initialX)
                val deltaY = abs(y - initialY)
                if (deltaX > minDragTolerance || deltaY > minDragTolerance) {
                    touchType = TouchType.DRAG
                }
                return
            }
            // Translates by the change since the previous event, not since the start, so the
            // deltas accumulate step by step.
            formulaAction.transform(
                x - prevX,
                y - prevY,
                1f
            )
            hideResizeBox()
            // Only the zoom icon and the dashed frame follow during the drag; the handles and the
            // toolbar return in onFinishDrag through showResizeBox.
            updateScaleViewPosition()
            invalidate()

        }

        override fun onFinishDrag(
            initialX: Float,
            initialY: Float,
            prevX: Float,
            prevY: Float,
            x: Float,
            y: Float
        ) {
            showResizeBox()
            touchType = TouchType.NONE
        }

        override fun onCancelDrag() {
            touchType = TouchType.NONE
        }

        override fun onSingleTapUp(x: Float, y: Float) {
            touchType = TouchType.NONE

            // The first tap places a rectangle of the action's width and height with its top-left
            // corner at the tap. It becomes placed only if LaTeX is already set; otherwise only
            // the bounds are stored.
            if (!formulaAction.isDragStarted) {
                // Draw default rectangle
                formulaAction.setPoints(
                    x,
                    y,
                    x + formulaAction.width,
                    y + formulaAction.height
                )

                if (formulaAction.latex != null) {
                    formulaAction.isDragStarted = true
                    showResizeBox()
                    invalidate()
                }
            } else {
                // Any tap after the formula is placed applies it.
                AnalyticsUtils.logEvent("formula_apply")
                listener?.onApply()
            }
        }
    }

    private inner class TouchListener : TransformedDragListener(
        invertMatrixValues,
        DragListener()
    ) {
        override fun onScaleStart(handler: TouchHandler) {
            touchType = TouchType.SCALE

            // Before the formula is placed, pinch gestures are passed to the outer listener, and
            // the action is not scaled.
            if (!formulaAction.isDragStarted) {
                listener?.onScaleStart(handler)
            }
        }

        override fun onScaleMove(handler: TouchHandler) {
            if (!formulaAction.isDragStarted) {
                listener?.onScaleMove(handler)
                return
            }
            // Once the formula is placed, each scale step resizes the action by the handler's
            // current factor, and the handles are moved to match.
            formulaAction.transformSize(handler.scaleFactor)
            updatePoints()
            invalidate()
        }

        override fun onScaleFinish() {
            touchType = TouchType.NONE

            if (!formulaAction.isDragStarted) {
                listener?.onScaleFinish()
            }
        }
    }
}
