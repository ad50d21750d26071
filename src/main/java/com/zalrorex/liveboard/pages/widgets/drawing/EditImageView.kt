/*
 * Displays an image as an editable overlay on the board, with a dashed frame, four corner handles
 * and a delete/edit/copy toolbar, and lets the user move it by dragging, scale it by pinching and
 * resize it from a corner. The image is loaded into an ImageView through Coil, from a Drawable or
 * a Uri. The action stores its bounds in action coordinates, and drawMatrix maps them into this
 * view's pixels as actionRect. invertedMatrix maps touches and handle deltas back into action
 * coordinates. Every change ends in updatePositions, which rebuilds actionRect and places the
 * image, handles and toolbar from it. Controllers are hidden while a gesture moves and shown again
 * when it ends; subclasses supply resetAction and may override the positioning and scaling hooks.
 */
package com.zalrorex.liveboard.pages.widgets.drawing

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat

import coil.Coil
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.databinding.ToolbarImageBinding
import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayHeight
import com.zalrorex.liveboard.util.getDisplayWidth
import com.zalrorex.liveboard.util.DrawingUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.TouchTranslateHandler

import kotlin.math.max

/**
 * The only constructor takes an action, so the view can be created only from code and not inflated
 * from XML.
 */
@SuppressLint("ViewConstructor")
abstract class EditImageView<IMAGE_ACTION : DrawingActionImage>(
    context: Context,
    action: IMAGE_ACTION
) : ActionView<IMAGE_ACTION>(context, action) {
    /**
     * Receives the toolbar button clicks and single taps; while it is null those events are
     * dropped.
     */
    var actionListener: ActionListener? = null
    /**
     * Notified only when a Coil request reports an error.
     */
    var errorListener: ErrorListener? = null

    /**
     * Set by loadImage and cleared when Coil reports success or error. While it is true, getImage
     * returns null and setDefaultSize scales only the ImageView, leaving the action untouched.
     */
    private var loadingImage = false
    /**
     * Gap between actionRect and the dashed frame. The handles are centred on the frame's corners,
     * and the toolbar bounds also use this gap.
     */
    protected val paddingFromAction = dpToPixel(8f, context)
    protected val toolbarPadding = dpToPixel(24f, context)
    /**
     * Minimum horizontal margin for the toolbar, and the top threshold at which the toolbar is
     * moved away from above the image.
     */
    private val toolbarBoundPadding = dpToPixel(8f, context).toFloat()
    /**
     * Computed once at construction from resources, so a later change of orientation is not
     * reflected here.
     */
    protected val boardOffset: BoardOffsets = calculateBoardOffset()
    private val dragPointSize = dpToPixel(32f, context)
    protected val imageView = ImageView(context)
    protected val toolbarBinding: ToolbarImageBinding =
        ToolbarImageBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Order matters: updateDragPointsPositions treats indices 0 to 3 as top-left, top-right,
     * bottom-right and bottom-left.
     */
    protected val dragPoints = mutableListOf<DragPoint>()
    /**
     * Action bounds in this view's pixels. updatePositions rebuilds it, and adjustBounds reuses it
     * as scratch space.
     */
    protected val actionRect = RectF()
    private val dashedPaint = DrawingUtils.createDashPaint(context)
    /**
     * Drag events reach DragListener through this wrapper, which is built with invertedMatrix.
     */
    private val matrixDragListener = MatrixDragListener(invertedMatrix, DragListener())

    /**
     * The toolbar is already attached by the field initializer, because it is inflated with
     * attachToRoot true; the handles and the image view are added here.
     */
    init {
        touchHandler = TouchHandler(context, matrixDragListener, ScaleListener()).apply {
            dragThreshold = dpToPixel(4f, context).toFloat()
        }
        initDragPoints()
        initImageView()
        initToolbar()

        // Width and height are only valid after layout, so controller visibility is applied now if
        // the view has been laid out, otherwise on the first layout. setWillNotDraw(false) is
        // needed because a ViewGroup skips onDraw by default, and the dashed frame is drawn there.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            setWillNotDraw(false)
            updateControllersVisibility()
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing the listener first makes it run once, so later layouts do not reset
                    // the controllers.
                    view.removeOnLayoutChangeListener(this)
                    setWillNotDraw(false)
                    updateControllersVisibility()
                }
            })
        }
    }

    /**
     * The flag is set before the request is enqueued, so layout passes caused by the placeholder
     * size only the ImageView and not the action.
     */
    open fun loadImage(image: Drawable) {
        loadingImage = true
        val loader = Coil.imageLoader(imageView.context)
        val builder = ImageRequest.Builder(imageView.context)
            .data(image)
            .target(imageView)
        initLoadBuilder(builder)
        // The load is asynchronous; its outcome arrives in the listener installed by
        // initLoadBuilder.
        loader.enqueue((builder.build()))
    }

    /**
     * Same flow as the Drawable overload, with a Uri as the data source.
     */
    open fun loadImage(imageUri: Uri) {
        loadingImage = true
        val loader = Coil.imageLoader(imageView.context)
        val builder = ImageRequest.Builder(imageView.context)
            .data(imageUri)
            .target(imageView)
        initLoadBuilder(builder)
        loader.enqueue(builder.build())
    }

    /**
     * Each handle keeps its id and passes it to action.resizeCorner. The order of the add calls
     * must match the index order used by updateDragPointsPositions.
     */
    private fun initDragPoints() {
        // Corner ids in order: top-left, top-right, bottom-right, bottom-left
        dragPoints.add(
            DragPoint(
                5,
                context
            )
        )
        dragPoints.add(
            DragPoint(
                9,
                context
            )
        )
        dragPoints.add(
            DragPoint(
                10,
                context
            )
        )
        dragPoints.add(
            DragPoint(
                6,
                context
            )
        )
        // Each handle gets a fixed dragPointSize square; its position is set later through x and
        // y.
        for (dragPoint in dragPoints) {
            addView(dragPoint, FrameLayout.LayoutParams(dragPointSize, dragPointSize))
        }
    }

    /**
     * Runs on every layout of the image and ignores zero-size passes. A zero action width or
     * height means the image is new or was reset, so a default size is derived; otherwise the
     * views are only re-placed.
     */
    private fun initImageView() {
        imageView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (imageView.measuredWidth != 0 && imageView.measuredHeight != 0) {
                if (action.width == 0f || action.height == 0f) {
                    setDefaultSize()
                } else {
                    updatePositions()
                    showControllers()
                }
            }
        }
        // adjustViewBounds with wrap-content lets the view take the image's aspect ratio, which
        // setDefaultSize reads back from its width and height.
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageView.minimumWidth = dpToPixel(150f, context)
        imageView.minimumHeight = dpToPixel(150f, context)
        imageView.adjustViewBounds = true
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        addView(imageView, layoutParams)
    }

    /**
     * The returned binding is not used by init.
     */
    private fun initToolbar(): ToolbarImageBinding {
        toolbarBinding.deleteButton.setOnClickListener {
            actionListener?.onDelete()
        }
        toolbarBinding.editButton.setOnClickListener {
            actionListener?.onEdit()
        }
        toolbarBinding.copyButton.setOnClickListener {
            actionListener?.onCopy()
        }
        return toolbarBinding
    }

    /**
     * The dashed frame is shown only while the action is in drag-started, that is editing, mode.
     */
    override fun onDraw(canvas: Canvas) {
        if (!action.isDragStarted) return
        drawDashedRect(canvas)
    }

    /**
     * The frame is pushed outward on every side. For example, actionRect 100..300 with a padding
     * of 16px gives 84..316.
     */
    private fun drawDashedRect(canvas: Canvas) {
        canvas.drawRect(
            actionRect.left - paddingFromAction,
            actionRect.top - paddingFromAction,
            actionRect.right + paddingFromAction,
            actionRect.bottom + paddingFromAction,
            dashedPaint
        )
    }

    /**
     * After the base class updates the matrices, the image and controllers are re-placed from the
     * new mapping.
     */
    override fun applyDrawMatrix(matrix: Matrix) {
        super.applyDrawMatrix(matrix)
        updatePositions()
        showControllers()
    }

    /**
     * Keeps the action in the same place on screen under the new matrix. The rect is mapped to
     * view pixels through the old drawMatrix, then back through the inverse of the new matrix. For
     * example, with an old scale of 2 and a new identity matrix, a 10x10 box at (5,5) becomes
     * 20x20 at (10,10). invertedMatrix is overwritten before the base call.
     */
    override fun applyTransformation(matrix: Matrix) {
        val tempRect = RectF(action.x, action.y, action.x + action.width, action.y + action.height)
        matrix.invert(invertedMatrix)
        drawMatrix.mapRect(tempRect)
        invertedMatrix.mapRect(tempRect)
        action.x = tempRect.left
        action.y = tempRect.top
        action.width = tempRect.width()
        action.height = tempRect.height()
        super.applyTransformation(matrix)
    }

    /**
     * The image is bounded to a square of the larger display side, for example 2400x2400 on a
     * 1080x2400 display. Scale.FIT keeps it within that square, and the disk cache is off for
     * these loads.
     */
    private fun initLoadBuilder(builder: ImageRequest.Builder): ImageRequest.Builder {
        val clickedSize = max(
            getDisplayHeight(imageView.context),
            getDisplayWidth(imageView.context)
        )
        builder.diskCachePolicy(CachePolicy.DISABLED)
        builder.size(clickedSize, clickedSize)
        builder.scale(Scale.FIT)
        builder.placeholder(android.R.drawable.progress_indeterminate_horizontal)
        builder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {}
            override fun onCancel(request: ImageRequest) {}
            // Clears the flag before notifying, so getImage no longer returns null once the
            // failure is reported.
            override fun onError(request: ImageRequest, result: ErrorResult) {
                LogUtils.logException(result.throwable)
                loadingImage = false
                errorListener?.onLoadImageFailed()
            }

            // A successful load enters editing mode, which shows the frame, handles and toolbar.
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                loadingImage = false
                setDragStarted(true)
            }
        })
        return builder
    }

    /**
     * On tablets all offsets are zero, so the toolbar bounds use only the paddings. On phones the
     * toolbar dimension goes into the second argument in both orientations, and into the third
     * argument in landscape or the fourth in portrait.
     */
    private fun calculateBoardOffset(): BoardOffsets {
        val isTablet = resources.getBoolean(R.bool.isTablet)
        val isLandscape = resources.getBoolean(R.bool.is_landscape)
        if (isTablet) return BoardOffsets(0f, 0f, 0f, 0f, 0f, 0f)
        val boardToolbarOffset = getDimenValue(
            context,
            R.dimen.board_toolbar_with_margin_as_offset
        ).toFloat()
        val topRightOffset = boardToolbarOffset
        return if (isLandscape) {
            BoardOffsets(
                0f,
                boardToolbarOffset,
                topRightOffset,
                0f,
                0f,
                0f
            )
        } else {
            BoardOffsets(
                0f,
                boardToolbarOffset,
                0f,
                topRightOffset,
                0f,
                0f
            )
        }
    }

    /**
     * Zero width and height make the next image layout call setDefaultSize for the replacement
     * image.
     */
    open fun resetImageFileAndSize() {
        action.imageFileName = null
        action.imageFile = null
        action.tempImageDrawable = null
        action.width = 0f
        action.height = 0f
    }

    /**
     * The visibility of the controllers is re-applied from the new action's isDragStarted.
     */
    override fun resetAction(action: IMAGE_ACTION) {
        super.resetAction(action)
        updateControllersVisibility()
    }

    abstract fun resetAction()

    /**
     * Returns null while loading, so a caller never receives the placeholder drawable.
     */
    fun getImage(): Drawable? {
        if (loadingImage) return null
        return imageView.drawable
    }

    fun setDragStarted(dragStarted: Boolean) {
        action.isDragStarted = dragStarted
        updateControllersVisibility()
    }

    /**
     * hw is the displayed aspect ratio of the image, including its scale. An image relatively
     * taller than the view is limited by height. Example: a view of 1000x2000 (ratio 0.5) and an
     * image of 300x150 (hw 2) give width 600, height 300, x 200 and y 850.
     */
    private fun setDefaultSize() {
        val hw =
            imageView.width * imageView.scaleX / (imageView.height * imageView.scaleY)
        val newWidth: Float
        val newHeight: Float
        // The image initially takes 60% of the view along its limiting side
        if (hw < width.toFloat() / height) {
            newHeight = (60 * height) / 100f
            newWidth = hw * newHeight
        } else {
            newWidth = (60 * width) / 100f
            newHeight = newWidth / hw
        }
        val newX = (width - newWidth) / 2
        val newY = (height - newHeight) / 2
        // During a load only the ImageView is scaled, so the action keeps zero size and the next
        // layout with the real image runs this again. After the load, the box is mapped through
        // invertedMatrix into action coordinates.
        if (loadingImage) {
            setImageViewWidth(newWidth)
            setImageViewHeight(newHeight)
            setImageViewX(newX)
            setImageViewY(newY)
        } else {
            val newRect =
                RectF(newX, newY, newX + newWidth, newY + newHeight)
            invertedMatrix.mapRect(newRect)
            action.x = newRect.left
            action.y = newRect.top
            action.width = newRect.width()
            action.height = newRect.height()
            updatePositions()
            showControllers()
        }
    }

    /**
     * Returns early when action.isIdeal() is true. The handles and toolbar move only while
     * visible, and showControllers calls this again after revealing them so they catch up.
     * invalidate redraws the dashed frame.
     */
    protected open fun updatePositions() {
        if (action.isIdeal()) return
        actionRect.set(
            action.x,
            action.y,
            action.x + action.width,
            action.y + action.height
        )
        drawMatrix.mapRect(actionRect)
        updateImageViewPosition()
        if (toolbarBinding.root.visibility == VISIBLE) {
            updateDragPointsPositions()
            updateToolbarPosition()
        }
        invalidate()
    }

    /**
     * Visibility is set before updatePositions, because updatePositions repositions the handles
     * and toolbar only when the toolbar is visible.
     */
    internal fun showControllers() {
        for (dragPoint in dragPoints) {
            dragPoint.visibility = VISIBLE
        }
        toolbarBinding.root.visibility = VISIBLE
        updatePositions()
    }

    /**
     * INVISIBLE keeps the toolbar's measured size, which updateToolbarPosition and
     * adjustToolbarBounds still read.
     */
    protected fun hideControllers() {
        for (dragPoint in dragPoints) {
            dragPoint.visibility = INVISIBLE
        }
        toolbarBinding.root.visibility = INVISIBLE
    }

    /**
     * A View scales around its centre by default, so its visible left edge sits at x + (1 -
     * scaleX) * width / 2. For example, with width 200 and scaleX 0.5 the edge is 50px inside, so
     * x is set to target - 50.
     */
    private fun setImageViewX(x: Float) {
        if (imageView.width != 0) {
            imageView.x = x - ((1 - imageView.scaleX) * imageView.width) / 2
        }
    }

    private fun setImageViewY(y: Float) {
        if (imageView.height != 0) {
            imageView.y = y - ((1 - imageView.scaleY) * imageView.height) / 2
        }
    }

    /**
     * Sizes the image through scale rather than layout params; the zero check avoids dividing by
     * zero before layout.
     */
    private fun setImageViewWidth(width: Float) {
        if (imageView.width != 0) {
            imageView.scaleX = width / imageView.width
        }
    }

    private fun setImageViewHeight(height: Float) {
        if (imageView.height != 0) {
            imageView.scaleY = height / imageView.height
        }
    }

    protected open fun updateControllersVisibility() {
        if (action.isDragStarted) {
            updatePositions()
            showControllers()
        } else {
            hideControllers()
        }
    }

    /**
     * Width and height are set first, because the X and Y compensation reads the new scale.
     */
    protected open fun updateImageViewPosition() {
        setImageViewWidth(actionRect.width())
        setImageViewHeight(actionRect.height())
        setImageViewX(actionRect.left)
        setImageViewY(actionRect.top)
    }

    /**
     * Moves the whole image when a drag starts outside the handles.
     */
    private inner class DragListener : MatrixDragListener.Listener {
        override fun onCancelDrag() {}

        override fun onStartDrag(prevX: Float, prevY: Float) {}

        /**
         * Ignored outside editing mode. The delta is applied with a third argument of 1f, then
         * clamped, then the views are re-placed; the controllers stay hidden until the finger
         * lifts.
         */
        override fun onMoveDrag(prevX: Float, prevY: Float, curX: Float, curY: Float) {
            if (!action.isDragStarted) return
            action.transform(curX - prevX, curY - prevY, 1f)
            adjustBounds()
            updatePositions()
            hideControllers()
        }

        override fun onFinishDrag(prevX: Float, prevY: Float, curX: Float, curY: Float) {
            showControllers()
        }

        /**
         * A single tap anywhere reports onApply.
         */
        override fun onSingleTapUp(x: Float, y: Float) {
            actionListener?.onApply()
        }

        /**
         * Keeps part of the image reachable. If the rect lies wholly left of the view, its left
         * edge is set so the right edge lands on 0. For example, -50..-10 with width 40 gets left
         * -40. A rect wholly past the right edge gets its left at the view width; the vertical
         * case is the same. Only x and y are written back, so the size is unchanged.
         */
        private fun adjustBounds() {
            actionRect.set(
                action.x,
                action.y,
                action.x + action.width,
                action.y + action.height
            )
            drawMatrix.mapRect(actionRect)
            if (actionRect.right < 0) {
                actionRect.left = -actionRect.width()
            } else if (actionRect.left > width) {
                actionRect.left = width.toFloat()
            }
            if (actionRect.bottom < 0) {
                actionRect.top = -actionRect.height()
            } else if (actionRect.top > height) {
                actionRect.top = height.toFloat()
            }
            invertedMatrix.mapRect(actionRect)
            action.x = actionRect.left
            action.y = actionRect.top
        }
    }

    /**
     * Each handle is centred on a corner of the dashed frame. For example, left 100 with padding
     * 16 and size 64 gives x = 100 - 16 - 32 = 52.
     */
    protected open fun updateDragPointsPositions() {
        dragPoints[0].x = (actionRect.left - paddingFromAction - dragPointSize / 2)
        dragPoints[0].y = (actionRect.top - paddingFromAction - dragPointSize / 2)
        dragPoints[1].x = (actionRect.right + paddingFromAction - dragPointSize / 2)
        dragPoints[1].y = (actionRect.top - paddingFromAction - dragPointSize / 2)
        dragPoints[2].x = (actionRect.right + paddingFromAction - dragPointSize / 2)
        dragPoints[2].y = (actionRect.bottom + paddingFromAction - dragPointSize / 2)
        dragPoints[3].x = (actionRect.left - paddingFromAction - dragPointSize / 2)
        dragPoints[3].y = (actionRect.bottom + paddingFromAction - dragPointSize / 2)
    }

    /**
     * The toolbar is centred horizontally over the image and placed toolbarPadding above it before
     * clamping.
     */
    protected open fun updateToolbarPosition(): ToolbarImageBinding {
        toolbarBinding.root.x =
            actionRect.left + ((actionRect.width() - toolbarBinding.root.width) / 2)
        toolbarBinding.root.y = (actionRect.top
                - toolbarBinding.root.height - toolbarPadding)
        adjustToolbarBounds()
        return toolbarBinding
    }

    /**
     * If the toolbar would cross the top limit, one of three placements applies. It is pinned just
     * under the top offset when the image itself ends above it. It goes below the image when there
     * is room. Otherwise it is pinned to the bottom edge. It is then kept within the side margins
     * and offsets.
     */
    protected fun adjustToolbarBounds(): ToolbarImageBinding {
        if (toolbarBinding.root.y < toolbarBoundPadding + boardOffset.topOffset) {
            if (actionRect.bottom < boardOffset.topOffset + paddingFromAction) {
                toolbarBinding.root.y = boardOffset.topOffset + paddingFromAction
            } else {
                if (actionRect.bottom + boardOffset.bottomOffset +
                    toolbarBinding.root.height + paddingFromAction + toolbarPadding >= height
                ) {
                    toolbarBinding.root.y =
                        height - boardOffset.bottomOffset - toolbarBinding.root.height - paddingFromAction
                } else {
                    toolbarBinding.root.y = actionRect.bottom + toolbarPadding
                }
            }
        } else if (toolbarBinding.root.y + toolbarBinding.root.height + boardOffset.topOffset > height) {
            toolbarBinding.root.y =
                height - toolbarBinding.root.height - boardOffset.topOffset
        }
        if (toolbarBinding.root.x < toolbarBoundPadding + boardOffset.leftOffset) {
            toolbarBinding.root.x = toolbarBoundPadding + boardOffset.leftOffset
        } else if (toolbarBinding.root.x + toolbarBinding.root.width + toolbarBoundPadding + boardOffset.rightOffset > width) {
            toolbarBinding.root.x =
                width - toolbarBinding.root.width - toolbarBoundPadding - boardOffset.rightOffset
        }
        return toolbarBinding
    }

    /**
     * The decision is made once per pinch, by mapping the first touch into action coordinates. A
     * pinch that starts outside the image goes to scaleListener; one that starts on the image
     * scales the image.
     */
    private inner class ScaleListener : TouchHandler.ScaleListener {
        private var isTouchInAction = false

        override fun onScaleStart(handler: TouchHandler) {
            val points = floatArrayOf(handler.initialX, handler.initialY)
            invertedMatrix.mapPoints(points)
            isTouchInAction = action.contains(points[0], points[1])

            if (!isTouchInAction) {
                scaleListener?.onScaleStarted(handler)
            } else {
                this@EditImageView.onScaleStart(handler)
            }
        }

        override fun onScaleMove(handler: TouchHandler) {
            if (!isTouchInAction) {
                scaleListener?.onScaleMove(handler)
            } else if (action.isDragStarted) {
                this@EditImageView.onScaleMove(handler)
            }
        }

        /**
         * Controllers are restored after every pinch, including forwarded ones.
         */
        override fun onScaleFinish() {
            if (!isTouchInAction) {
                scaleListener?.onScaleFinish()
            }
            showControllers()
        }
    }

    protected open fun onScaleStart(handler: TouchHandler) {}

    /**
     * Values 0 and 4 are MSCALE_X and MSCALE_Y. A step is refused when the result would exceed the
     * view in both dimensions. The shift of half the size change keeps the centre fixed: width 100
     * with factor 1.2 becomes 120, and x moves by -10.
     */
    protected open fun onScaleMove(handler: TouchHandler) {
        val scaleFactor = handler.scaleFactor
        if (scaleFactor.isNaN()) return
        val m = FloatArray(9)
        drawMatrix.getValues(m)
        val scaleX = m[0]
        val scaleY = m[4]
        if (action.width * scaleFactor * scaleX > width && action.height * scaleFactor * scaleY > height) {
            return
        }
        val prevWidth = action.width
        val prevHeight = action.height
        action.width = action.width * scaleFactor
        action.height = action.height * scaleFactor
        val dx = (prevWidth - action.width) / 2
        val dy = (prevHeight - action.height) / 2
        action.transform(dx, dy, 1f)

        updatePositions()
        hideControllers()
    }

    /**
     * Handle deltas arrive in view pixels and are scaled by the inverse matrix into action units.
     * For example, with a draw zoom of 2 the inverse scale is 0.5, so a 20px drag resizes by 10.
     */
    protected inner class DragPoint(val corner: Int, context: Context) :
        AppCompatImageView(context) {
        private val touchTranslateHandler =
            TouchTranslateHandler(object : TouchTranslateHandler.OnTranslateListener {
                override fun onTranslate(dx: Float, dy: Float) {
                    val m = FloatArray(9)
                    invertedMatrix.getValues(m)
                    val scaleX = m[Matrix.MSCALE_X]
                    val scaleY = m[Matrix.MSCALE_Y]
                    action.resizeCorner(corner, dx * scaleX, dy * scaleY)
                    updatePositions()
                    hideControllers()
                }

                override fun onTranslateEnd() {
                    showControllers()
                }
            })

        init {
            setImageResource(R.drawable.shape_drag_point)
            // Padding enlarges the touch area around the drawable within the fixed handle size.
            val padding = dpToPixel(8f, context)
            setPadding(padding, padding, padding, padding)
        }

        /**
         * All touches on a handle go to the translate handler, whose result decides whether the
         * event is consumed.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            return touchTranslateHandler.onTouch(this, event)
        }
    }

    /**
     * onDelete, onEdit and onCopy come from the toolbar buttons; onApply comes from a single tap.
     */
    interface ActionListener {
        fun onDelete()
        fun onEdit()
        fun onApply()
        fun onCopy()
    }

    /**
     * Called from the Coil error callback after the failure is logged.
     */
    interface ErrorListener {
        fun onLoadImageFailed()
    }
}
