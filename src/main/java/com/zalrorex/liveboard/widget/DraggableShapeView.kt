/*
 * Hosts one shape being drawn or edited on the board and overlays its editing controls: vertex
 * handles, a corner scale handle for rectangles, a main toolbar, and color and thickness option
 * bars. Touches go through a TouchHandler to TouchListener and DragListener. A drag before the
 * shape has started builds it, and a drag afterwards moves it. When a drag finishes, the shape is
 * marked started and the controls appear. Shape positions live in shape space. They are mapped to
 * view space with drawMatrix, and screen-pixel sizes and deltas are converted back using
 * invertMatrixValues, so the controls follow pan and zoom. The Listener callbacks report apply,
 * cancel, copy, scale gestures and color-picker requests to the owner.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.core.view.isVisible

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.Draggable
import com.zalrorex.liveboard.actions.DrawingActionArrow
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.DrawingActionRect
import com.zalrorex.liveboard.actions.DrawingActionShape
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.drawing.TransformedDragListener
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.DrawingUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.widget.redesign.toolbar.ShapeColorsToolbar
import com.zalrorex.liveboard.widget.redesign.toolbar.ShapeThicknessToolbar
import com.zalrorex.liveboard.widget.redesign.toolbar.ShapeToolBar

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The drag-started state is stored on the current action, so swapping the action with
 * resetShapeAction or resetAction also swaps that state.
 */
class DraggableShapeView : DraggableView, Draggable {

    /* toolbar container that contains the main color and thickness button */
    private val toolbarContainer: ShapeToolBar = ShapeToolBar(context, null)

    // Second toolbar to set shape colors
    private val colorsToolBar: ShapeColorsToolbar =
        ShapeColorsToolbar(context, null)

    /**
     * Initial sizes become the layout params of the colors toolbar in initToolBar. colorBarHeight
     * is recomputed by calculateColorsToolBarHeight whenever the color button is tapped.
     */
    private var colorBarWidth: Float = resources.getDimension(R.dimen.colors_toolbar_width)
    private var colorBarHeight: Float =
        2 * (getDimenValue(R.dimen.single_colors_toolbar_height) + getDimenValue(R.dimen.colors_toolbar_padding_vertical))


    // Second toolbar to set shape thickness
    private val thicknessToolbar: ShapeThicknessToolbar =
        ShapeThicknessToolbar(
            context, null
        )

    private var thicknessBarWidth: Float =
        resources.getDimension(R.dimen.thickness_toolbar_width)
    private var thicknessBarHeight: Float =
        resources.getDimension(R.dimen.thickness_toolbar_height)

    /**
     * Both stay 0 until the main toolbar has been laid out, and updatePoints skips toolbar
     * positioning while either is 0.
     */
    private var toolbarWidth = 0f
    private var toolbarHeight = 0f

    private val scaleCornerView: ImageView = ImageView(context)

    private val dragPoints: ArrayList<DragPoint> = ArrayList()
    private val touchListener: TouchListener = TouchListener()
    private val touchHandler: TouchHandler = TouchHandler(context, touchListener, touchListener)

    /**
     * A touch must move more than this in x or y before it counts as a drag, so small jitters stay
     * taps.
     */
    private val minDragTolerance: Int = 4f.dpToPixel(context)
    private val scaleCornerViewSize: Int = 30f.dpToPixel(context)
    private val scaleCornerPadding: Int = 4f.dpToPixel(context)
    private val dragPointSize: Int =
            resources.getDimension(R.dimen.shape_resize_button_size).toInt()
    private val outlineMargin: Int = 4f.dpToPixel(context)
    private val distanceBetweenToolBars: Float = resources.getDimension(R.dimen.distance_between_toolbars)
    /**
     * The distance in pixels that handles and the dashed rectangle sit outside the shape. For
     * example, a 24px handle and a 4dp margin at density 2 (8px) give 12 + 8 = 20px.
     */
    private val outline: Int = dragPointSize / 2 + outlineMargin
    /**
     * The offset used to place the scale corner icon. At density 2 with outline 20, it is 60 - 8 -
     * 20 - 2 = 30px.
     */
    private val scaleCornerOutline: Int = scaleCornerViewSize - scaleCornerPadding - outline - 2

    private val dashedLineRectPaint: Paint = DrawingUtils.createDashPaint(context)

    var listener: Listener? = null

    /**
     * Scratch points reused on every layout pass to avoid allocations. dashedRectPoints holds
     * left, top, right and bottom in view space after mapping.
     */
    private val toolbarPoint: ArrayPointF = ArrayPointF()
    private val optionsPoint: ArrayPointF = ArrayPointF()
    private val cornerResizePoint: ArrayPointF = ArrayPointF()
    private val dashedRectPoints: FloatArray = FloatArray(4)
    /**
     * Records whether the current gesture is a recognized drag, a scale, or neither. onDraw and
     * onMoveDrag branch on it.
     */
    private var touchType: TouchType = TouchType.NONE

    /**
     * Applied to the main toolbar only when the resize box is shown, and hidden again by
     * hideResizeBox.
     */
    private var showCopyButton = false

    var action: DrawingActionShape
        private set

    // multiplier applied to the stroke width
    internal var ratio = 1f

    /*
    Color toolbar listener
     */
    private val colorChangeListener = object : ShapeColorsToolbar.Listener {
        // Saves the choice as the default for later shapes, storing the style as its enum ordinal,
        // then applies it to this shape.
        override fun setShapeColorAndStyle(color: Int, style: Paint.Style) {
            val settings = SettingsPreferencesFactory.settings
            settings.shapeColor = color
            settings.shapeStrokeStyleIndex = style.ordinal
            setShapeStyles(color, style)
        }

        override fun onOpenColorPicker(shapeColor: Int, style: Paint.Style) {
            listener?.onOpenColorPicker(shapeColor, style)
        }
    }

    /*
    Thickness toolbar listener
     */
    private val thicknessChangeListener = object : ShapeThicknessToolbar.Listener {
        // The setting stores the scaled width rounded to an int, while setStrokeWidth receives the
        // raw size and applies ratio itself.
        override fun onLineSizeChanged(size: Int) {
            val settings = SettingsPreferencesFactory.settings
            settings.shapeStrokeWidth = (size * ratio).roundToInt()
            setStrokeWidth(size.toFloat())
        }
    }

    /**
     * action must be assigned before init because the toolbar click handlers and updatePoints read
     * it. Disabling child clipping keeps toolbars and handles from being cut at the children's
     * bounds. resetShapeAction then creates one handle per vertex.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        action = ActionFactory.newAction(DrawingActionLine::class.java) as DrawingActionLine
        setClipChildren(false)
        init()
        resetShapeAction(action, false)
    }

    /**
     * Wraps an existing shape. ratio is set before init so the thickness toolbar and stroke
     * conversions use it from the start. isCopy controls whether the copy button is offered.
     */
    constructor(
            context: Context,
            shapeAction: DrawingActionShape,
            isCopy: Boolean,
            ratio: Float
    )
            : super(context) {
        this.action = shapeAction
        this.ratio = ratio
        setClipChildren(false)
        init()
        resetShapeAction(shapeAction, isCopy)
    }

    /**
     * Toolbar size is read immediately if it is already laid out. Otherwise a one-shot layout
     * listener removes itself on its first call, records the size, and positions everything.
     */
    private fun initToolBar() {
        val toolbarContainer = toolbarContainer
        if (ViewCompat.isLaidOut(toolbarContainer) && !toolbarContainer.isLayoutRequested) {
            toolbarWidth = toolbarContainer.width.toFloat()
            toolbarHeight = toolbarContainer.height.toFloat()
            updatePoints()
        } else {
            toolbarContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                    v.removeOnLayoutChangeListener(this)
                    toolbarWidth = v.width.toFloat()
                    toolbarHeight = v.height.toFloat()
                    updatePoints()
                }
            })
        }

        // Path, line and arrow shapes get no fill row, so the colors bar is one row tall for them.
        // The tap toggles the colors bar and closes the thickness bar, so at most one option bar
        // is open through these taps.
        toolbarContainer.onColorClick {
            val ignoreFillPaint =
                    action is DrawingActionPathShape ||
                            action is DrawingActionLine ||
                            action is DrawingActionArrow

            calculateColorsToolBarHeight(!ignoreFillPaint)

            colorsToolBar.updateFillColorsVisibility(!colorsToolBar.isVisible, !ignoreFillPaint)
            thicknessToolbar.updateVisibility(false, ratio)

            colorsToolBar.updateSelectedColor()
            updateToolBarPosition()
        }

        // Toggles the thickness bar and closes the colors bar, then repositions since the open bar
        // affects placement.
        toolbarContainer
            .onThicknessClick {

                val ignoreThicknessPaint =
                        action is DrawingActionPathShape ||
                                action is DrawingActionLine ||
                                action is DrawingActionArrow

                thicknessToolbar.updateVisibility(!thicknessToolbar.isVisible, ratio)
                colorsToolBar.updateFillColorsVisibility(false, !ignoreThicknessPaint)
                updateToolBarPosition()
            }

        // The owner is told first, then every control is hidden.
        toolbarContainer.onDeleteClick {
            listener?.onCancel()
            hideResizeBox()
        }

        toolbarContainer.onCopyClick {
            listener?.onCopy()
        }

        colorsToolBar.listener = colorChangeListener
        thicknessToolbar.listener = thicknessChangeListener


        // Children are added after scaleCornerView and before the drag handles, which
        // resetShapeAction adds later, so the handles draw above the toolbars.
        addView(toolbarContainer, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ))

        addView(
            colorsToolBar, FrameLayout.LayoutParams(
                colorBarWidth.toInt(),
                colorBarHeight.toInt()
            )
        )
        addView(
                thicknessToolbar,
                FrameLayout.LayoutParams(
                        thicknessBarWidth.toInt(),
                        thicknessBarHeight.toInt()
                ))

        // Both the thickness bar and the copy button start hidden. showResizeBox reveals the copy
        // button only if showCopyButton is set.
        thicknessToolbar.isVisible = false
        toolbarContainer.updateCopyButtonVisibility(false)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {
        // The corner scale icon stays invisible until showResizeBox, and is shown only for
        // rectangles.
        scaleCornerView.setImageResource(R.drawable.ic_shape_zoom)
        scaleCornerView.visibility = INVISIBLE
        scaleCornerView.setPadding(0, 0, scaleCornerPadding, scaleCornerPadding)
        scaleCornerView.setOnTouchListener(
            TouchTranslateHandler(object :
                TouchTranslateHandler.OnTranslateListener {
                override fun onTranslate(deltaX: Float, deltaY: Float) {
                    if (action is DrawingActionRect) {
                        // Screen deltas are converted to shape units by the inverse zoom. At 2x
                        // zoom the inverse scale is 0.5, so a 10px drag resizes by 5 units.
                        val scaleX = deltaX * invertMatrixValues[Matrix.MSCALE_X]
                        val scaleY = deltaY * invertMatrixValues[Matrix.MSCALE_Y]
                        (action as DrawingActionRect).resizeCorner(
                            scaleX, scaleY
                        )

                        // Controls are hidden while resizing and only the dashed outline is
                        // refreshed. onTranslateEnd restores them at the new size.
                        hideResizeBox()
                        updateDashRectPosition()
                        invalidate()
                    }
                }

                override fun onTranslateEnd() {
                    showResizeBox()
                }
            })
        )
        addView(scaleCornerView, FrameLayout.LayoutParams(scaleCornerViewSize, scaleCornerViewSize))

        initToolBar()

        // A ViewGroup skips onDraw by default, and this call is needed for the shape and dashed
        // outline to be painted.
        setWillNotDraw(false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true unconditionally keeps this view receiving the rest of every gesture it
        // sees.
        super.onTouchEvent(event)
        touchHandler.onTouchEvent(event)
        return true
    }

    /**
     * Pan or zoom moves the shape on screen, so every control position is recomputed from the new
     * matrix.
     */
    override fun onMatrixChanged() {
        super.onMatrixChanged()
        updatePoints()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The shape is drawn through drawMatrix only while a drag is in progress or once it has
        // started. A touch that has not crossed the drag threshold shows nothing.
        if (touchType == TouchType.DRAG || isDragStarted) {
            val count = canvas.save()
            canvas.concat(drawMatrix)
            action.draw(canvas, 1f)
            canvas.restoreToCount(count)
        }

        // The dashed box surrounds only a started rectangle and is expanded by outline on every
        // side, matching the handle offset.
        if (action.isDragStarted && action is DrawingActionRect) {
            val points = dashedRectPoints

            canvas.drawRect(
                points[0] - outline,
                points[1] - outline,
                points[2] + outline,
                points[3] + outline, dashedLineRectPaint
            )
        }
    }

    override var isDragStarted: Boolean
        get() = action.isDragStarted
        set(dragStarted) {
            action.isDragStarted = dragStarted
        }

    /**
     * For example, with a 40px row and 8px padding, the height is 88px with the fill row and 48px
     * without it.
     */
    private fun calculateColorsToolBarHeight(isVisibleFillColorsBar: Boolean) {
        colorBarHeight =
            if (isVisibleFillColorsBar)
                2 * resources.getDimension(R.dimen.single_colors_toolbar_height)
            else
                resources.getDimension(R.dimen.single_colors_toolbar_height)

        colorBarHeight += resources.getDimension(R.dimen.colors_toolbar_padding_vertical)
    }

    /**
     * Replaces the shape with a fresh instance of the same class, discarding its points and
     * started state, and hides the controls.
     */
    fun resetAction() {
        action = ActionFactory.newAction(action.javaClass) as DrawingActionShape
        hideResizeBox()
        invalidate()
    }

    fun resetShapeAction(shapeAction: DrawingActionShape, isCopy: Boolean) {
        this.action = shapeAction
        // Handles are grown or trimmed from the end so that each handle's index equals its
        // position. Going from 2 vertices to 4 adds handles with indices 2 and 3, and existing
        // handles are kept.
        if (shapeAction.verticesCount > dragPoints.size) {
            var i = dragPoints.size
            while (i < shapeAction.verticesCount) {
                val point = DragPoint(context, i)
                addView(
                    point.pointView,
                    FrameLayout.LayoutParams(dragPointSize, dragPointSize)
                )
                dragPoints.add(point)
                i += 1
            }
        } else if (shapeAction.verticesCount < dragPoints.size) {
            while (shapeAction.verticesCount < dragPoints.size) {
                val removed = dragPoints.removeAt(dragPoints.size - 1)
                removeView(removed.pointView)
            }
        }

        showCopyButton = isCopy

        // Only a shape that has already been drawn shows its controls. A new shape waits for its
        // first drag to finish.
        if (shapeAction.isDragStarted) {
            showResizeBox()
        } else {
            hideResizeBox()
        }

        invalidate()
    }

    internal fun setStrokeWidth(sw: Float) {
        // A redraw is needed only once the shape has started. Before that, onDraw paints it only
        // during a drag, which invalidates on its own.
        action.paint.strokeWidth = sw * ratio
        if (action.isDragStarted) {
            invalidate()
        }
        thicknessToolbar.isVisible = false
        // The remembered flag is also cleared so that showResizeBox does not reopen the bar after
        // the next drag.
        thicknessToolbar.isVisibleBeforeDrag = false
    }

    /**
     * The isVisibleBeforeDrag flags are left untouched, which lets showResizeBox reopen whichever
     * option bar was open before the drag.
     */
    internal fun hideResizeBox() {
        colorsToolBar.isVisible = false
        thicknessToolbar.isVisible = false
        toolbarContainer.isVisible = false
        scaleCornerView.isVisible = false
        for (p in dragPoints) {
            p.hide()
        }

        toolbarContainer.updateCopyButtonVisibility(false)
    }

    internal fun showResizeBox() {
        // Positions are refreshed before anything is made visible, so controls never appear at
        // stale coordinates.
        updatePoints()

        toolbarContainer.isVisible = true
        colorsToolBar.isVisible = colorsToolBar.isVisibleBeforeDrag
        thicknessToolbar.isVisible = thicknessToolbar.isVisibleBeforeDrag
        for (p in dragPoints) {
            p.show()
        }
        scaleCornerView.isVisible = action is DrawingActionRect

        toolbarContainer.updateCopyButtonVisibility(showCopyButton)
    }

    /**
     * Used by the color toolbar and also callable from outside, for example after a picker choice.
     * Like setStrokeWidth, it closes the colors bar and forgets that it was open.
     */
    fun setShapeStyles(color: Int, style: Paint.Style) {
        action.paint.color = color
        action.paint.style = style
        if (action.isDragStarted) {
            invalidate()
        }
        toolbarContainer.changeColorButtonUi(color, style)

        colorsToolBar.isVisible = false
        colorsToolBar.isVisibleBeforeDrag = false
    }

    /**
     * Scale gestures are forwarded to the owner only while the shape has not started. A pending
     * unstarted shape is discarded on scale start so that a pinch does not leave a partial shape
     * behind.
     */
    private inner class TouchListener :
        TransformedDragListener(invertMatrixValues, DragListener()) {
        override fun onScaleStart(handler: TouchHandler) {
            touchType = TouchType.SCALE
            if (!action.isDragStarted) {
                action.reset()
                invalidate()
                listener?.onScaleStart(handler)
            }
        }

        override fun onScaleMove(handler: TouchHandler) {
            if (!action.isDragStarted) {
                listener?.onScaleMove(handler)
            }
        }

        override fun onScaleFinish() {
            touchType = TouchType.NONE
            if (!action.isDragStarted) {
                listener?.onScaleFinish()
            }
        }
    }

    private inner class DragListener : TransformedDragListener.Listener {
        /**
         * The owner gets first say. If onSingleTapUp returns false and the shape has started, the
         * tap commits it through onApply.
         */
        override fun onSingleTapUp(x: Float, y: Float) {
            touchType = TouchType.NONE
            listener?.apply {
                if (!onSingleTapUp() && action.isDragStarted) {
                    onApply()
                }
            }
        }

        override fun onMoveDrag(
                initialX: Float,
                initialY: Float,
                prevX: Float,
                prevY: Float,
                x: Float,
                y: Float
        ) {
            if (touchType != TouchType.DRAG) {
                // For example, with an 8px tolerance a move of 5px in x and 6px in y is ignored,
                // while 9px in either axis starts the drag. The move that crosses the threshold
                // only begins the drag and then returns.
                if (abs(x - initialX) > minDragTolerance || abs(y - initialY) > minDragTolerance) {
                    touchType = TouchType.DRAG
                    if (action.isDragStarted) {
                        action.onDrag(x - prevX, y - prevY)
                    } else {
                        action.onInitialDragStart(x, y)
                    }
                    // Told on the first recognized move of each drag, for both new and started
                    // shapes.
                    listener?.onShow(this@DraggableShapeView, action)
                }
                return
            }

            // A started shape moves by the step since the previous event, while an unstarted one
            // grows toward the current point.
            if (action.isDragStarted) {
                action.onDrag(x - prevX, y - prevY)
            } else {
                action.onInitialDrag(x, y)
            }

            if (action.isDragStarted) {
                // Controls are hidden while dragging. Only the dashed outline is kept in step, and
                // controls return in onFinishDrag.
                hideResizeBox()
                updateDashRectPosition()
            }
            invalidate()
        }

        override fun onStartDrag(x: Float, y: Float) {
        }

        override fun onFinishDrag(
                initialX: Float,
                initialY: Float,
                prevX: Float,
                prevY: Float,
                x: Float,
                y: Float
        ) {
            // Taps and sub-threshold moves never reach here with DRAG, so they neither move the
            // shape nor mark it started.
            if (touchType == TouchType.DRAG) {
                showResizeBox()
                if (action.isDragStarted) {
                    action.onDrag(x - prevX, y - prevY)
                } else {
                    action.onInitialDrag(x, y)
                }
                // The first completed drag turns a new shape into a started one and notifies the
                // owner once. Later drags only move it.
                if (!action.isDragStarted) {
                    action.isDragStarted = true
                    listener?.dragStarted()
                }
                invalidate()
            }
            touchType = TouchType.NONE
        }

        override fun onCancelDrag() {
            // An unfinished shape is discarded, while a started shape keeps its last position.
            if (!action.isDragStarted) {
                action.reset()
                invalidate()
            }
            touchType = TouchType.NONE
        }
    }

    /**
     * x and y hold the handle's center in view space, as written by updatePoints. pointIndex picks
     * the vertex that setPoint changes.
     */
    internal inner class DragPoint(context: Context, var pointIndex: Int) : ArrayPointF() {
        val pointView: ImageView = ImageView(context)
        internal val transformedPoint: ArrayPointF = ArrayPointF()

        init {
            pointView.setImageResource(R.drawable.ic_shape_resize)
            pointView.visibility = View.INVISIBLE
            pointView.setOnTouchListener(
                TouchTranslateHandler(object :
                    TouchTranslateHandler.OnTranslateListener {
                    override fun onTranslate(deltaX: Float, deltaY: Float) {
                        // The screen delta moves the handle in view space. It is then mapped back
                        // to shape space, and the outline offset, converted to shape units, is
                        // passed along so the vertex sits inside the handle.
                        x += deltaX
                        y += deltaY
                        transformedPoint.set(x, y)
                        transformedPoint.transform(invertMatrix)
                        val dx = outline * invertMatrixValues[Matrix.MSCALE_X]
                        val dy = outline * invertMatrixValues[Matrix.MSCALE_Y]
                        action.setPoint(pointIndex, dx, dy, transformedPoint)
                        hideResizeBox()
                        updatePoints()
                        invalidate()
                    }

                    override fun onTranslateEnd() {
                        showResizeBox()
                    }
                })
            )
        }

        /**
         * Centers the image on the point with integer halving. For example, x = 100 with a 24px
         * handle gives pointView.x = 88.
         */
        fun updateView() {
            pointView.x = x - dragPointSize / 2
            pointView.y = y - dragPointSize / 2
        }

        fun show() {
            pointView.visibility = View.VISIBLE
        }

        fun hide() {
            pointView.visibility = View.INVISIBLE
        }
    }

    internal fun updatePoints() {
        // The outline offset is divided by the zoom so that handles stay a constant number of
        // screen pixels away from the shape.
        val invertDeltaX = outline * invertMatrixValues[Matrix.MSCALE_X]
        val invertDeltaY = outline * invertMatrixValues[Matrix.MSCALE_Y]

        // Fills the handles in shape space, and the loop then maps each to view space in place.
        action.getDragPoints(invertDeltaX, invertDeltaY, dragPoints)

        for (point in dragPoints) {
            point.transform(drawMatrix)
            point.updateView()
        }

        if (toolbarWidth != 0f && toolbarHeight != 0f) {
            updateToolBarPosition()
        }

        updateScaleViewPosition()
    }

    private fun updateToolBarPosition() {
        // Screen-pixel sizes are converted into shape units so getRemovePoint can do its placement
        // math in the shape's space.
        val toolbarWidth = toolbarWidth * invertMatrixValues[Matrix.MSCALE_X]
        val toolbarHeight = toolbarHeight * invertMatrixValues[Matrix.MSCALE_Y]

        val markToolbarWidth: Float
        val markToolbarHeight: Float

        // When both flags are set, the colors bar wins. Its size is reserved next to the main
        // toolbar.
        if (colorsToolBar.isVisibleBeforeDrag) {
            markToolbarWidth = colorBarWidth
            markToolbarHeight = colorBarHeight
        } else if (thicknessToolbar.isVisibleBeforeDrag) {
            markToolbarWidth = thicknessBarWidth
            markToolbarHeight = thicknessBarHeight
        } else {
            markToolbarWidth = 0f
            markToolbarHeight = 0f
        }

        val matrixTX = invertMatrixValues[Matrix.MTRANS_X]
        val matrixTY = invertMatrixValues[Matrix.MTRANS_Y]

        // Refreshes boardOffset before it is passed to getRemovePoint.
        calculateBoardOffsets()

        action.getRemovePoint(
                toolbarWidth,
                toolbarHeight,
                markToolbarWidth * invertMatrixValues[Matrix.MSCALE_X],
                markToolbarHeight * invertMatrixValues[Matrix.MSCALE_Y],
                matrixTX,
                matrixTY,
                toolbarPoint,
                optionsPoint,
                boardOffset.displayWidth.toInt(),
                boardOffset.displayHeight.toInt(),
                boardOffset,
                (outline + 16f.dpToPixel(context)) * invertMatrixValues[Matrix.MSCALE_X],
                distanceBetweenToolBars * invertMatrixValues[Matrix.MSCALE_Y]
        )
        // Both anchors come back in shape space and are mapped to view coordinates before the
        // views are moved.
        toolbarPoint.transform(drawMatrix)
        optionsPoint.transform(drawMatrix)

        toolbarContainer.x = toolbarPoint.x
        toolbarContainer.y = toolbarPoint.y

        colorsToolBar.x = optionsPoint.x
        colorsToolBar.y = optionsPoint.y

        thicknessToolbar.x = optionsPoint.x
        thicknessToolbar.y = optionsPoint.y

        updateOptionsToolBarPosition()
    }

    /**
     * Both option bars share one anchor because the click handlers close one when opening the
     * other.
     */
    private fun updateOptionsToolBarPosition() {
        colorsToolBar.x = optionsPoint.x
        colorsToolBar.y = optionsPoint.y
        thicknessToolbar.x = optionsPoint.x
        thicknessToolbar.y = optionsPoint.y
    }

    private fun updateScaleViewPosition() {
        // Only rectangles have a scale corner and a dashed box, so other shapes leave these
        // positions unchanged.
        if (action is DrawingActionRect) {
            val invertDeltaX = scaleCornerOutline * invertMatrixValues[Matrix.MSCALE_X]
            val invertDeltaY = scaleCornerOutline * invertMatrixValues[Matrix.MSCALE_Y]
            (action as DrawingActionRect).getCornerResizePoint(
                invertDeltaX, invertDeltaY, cornerResizePoint
            )
            cornerResizePoint.transform(drawMatrix)
            scaleCornerView.x = cornerResizePoint.x
            scaleCornerView.y = cornerResizePoint.y

            dashedRectPoints[0] = (action as DrawingActionRect).start
            dashedRectPoints[1] = (action as DrawingActionRect).top
            dashedRectPoints[2] = (action as DrawingActionRect).end
            dashedRectPoints[3] = (action as DrawingActionRect).bottom
            // The four values are treated as two corner points and mapped in place into view
            // space.
            drawMatrix.mapPoints(dashedRectPoints)
        }
    }

    private fun updateDashRectPosition() {
        val shapeAction = action
        val invertDeltaX = outline * invertMatrixValues[Matrix.MSCALE_X]
        val invertDeltaY = outline * invertMatrixValues[Matrix.MSCALE_Y]
        // Handles are left in shape space here. showResizeBox later calls updatePoints, which maps
        // them to view space before they are shown.
        shapeAction.getDragPoints(invertDeltaX, invertDeltaY, dragPoints)
        if (shapeAction is DrawingActionRect) {
            dashedRectPoints[0] = (action as DrawingActionRect).start
            dashedRectPoints[1] = (action as DrawingActionRect).top
            dashedRectPoints[2] = (action as DrawingActionRect).end
            dashedRectPoints[3] = (action as DrawingActionRect).bottom
            drawMatrix.mapPoints(dashedRectPoints)
        }
    }

    interface Listener {
        /**
         * Returns true if the tap was handled. False on a started shape leads to onApply.
         */
        fun onSingleTapUp(): Boolean
        fun dragStarted()
        fun onApply()
        fun onCancel()
        fun onCopy()
        fun onScaleStart(handler: TouchHandler)
        fun onScaleMove(handler: TouchHandler)
        fun onScaleFinish()
        fun onShow(view: DraggableShapeView, shapeAction: DrawingActionShape)
        fun onOpenColorPicker(shapeColor: Int, style: Paint.Style)
    }

    /**
     * Returns the dimension in pixels and is used only while field initializers run.
     */
    private fun getDimenValue(resourceId: Int) = context.resources.getDimension(resourceId)

}
