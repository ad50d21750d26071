/*
 * Renders an image action as a child ImageView that the user can drag and pinch-scale over a
 * transformed canvas. drawMatrix maps action coordinates to view pixels, and invertMatrix maps
 * them back. updatePoints copies the action's position and size onto the ImageView's x, y and
 * scale. Coil loads images asynchronously. On the first layout after a load, an action with no
 * size yet is centred and sized from the measured view, and that size also sets its scale limits.
 * Touches go through a TouchHandler, whose drag and scale callbacks change the action and then
 * refresh the view.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.annotation.CallSuper
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale
import com.zalrorex.liveboard.actions.Draggable
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.drawing.TransformedDragListener
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.getDisplayHeight
import com.zalrorex.liveboard.util.getDisplayWidth
import com.zalrorex.liveboard.util.LogUtils

@SuppressLint("ViewConstructor")
open class DraggableImageView<T : DrawingActionImage>(context: Context, imageAction: T) :
    DraggableView(context), Draggable {

    var listener: Listener? = null
    /**
     * Replaced only through resetAction. The action holds the position, size and drag state that
     * this view mirrors.
     */
    protected var imageAction: T = imageAction

    protected val imageView = ImageView(context)
    private val touchListener = TouchListener()
    private val touchHandler = TouchHandler(context, touchListener, touchListener)

    /**
     * True from enqueue until Coil's success or error callback. While it is set, the layout
     * listener does not size the action and getImageBitmap returns null.
     */
    protected var loadingImage = false

    /**
     * Size limits in action units. They stay at 1.0 until an action size is known, then become 5%
     * and 300% of it, e.g. a 200-wide action can scale between 10 and 600.
     */
    private var minWidth = 1.0f
    private var minHeight = 1.0f
    private var maxWidth = 1.0f
    private var maxHeight = 1.0f

    // Reusable point for mapping between view and action coordinates.
    private val actionInvertedPoint = ArrayPointF()

    init {
        initLoadBuilder()
        // Runs after the image view has been added, so internalResetAction can show or hide it at
        // once.
        internalResetAction(imageAction)
    }

    open fun loadImage(image: Drawable) {
        loadingImage = true
        val loader: ImageLoader = Coil.imageLoader(imageView.context)
        val builder = ImageRequest.Builder(imageView.context)
            .data(image)
            .target(imageView)
        // Shared request settings, and the listener that clears loadingImage, come from the
        // builder overload.
        initLoadBuilder(builder)
        loader.enqueue(builder.build())
    }

    open fun loadImage(imageUri: Uri) {
        loadingImage = true
        val loader: ImageLoader = Coil.imageLoader(imageView.context)
        val builder = ImageRequest.Builder(imageView.context)
            .data(imageUri)
            .target(imageView)
        initLoadBuilder(builder)
        loader.enqueue(builder.build())
    }

    val action: T
        get() = imageAction

    @CallSuper
    open fun resetAction(imageAction: T) {
        internalResetAction(imageAction)
    }

    /**
     * Zero width and height mark the action as unsized, so the next layout after a load computes
     * its position and size again.
     */
    fun resetActionSize() {
        imageAction.imageFileName = null
        imageAction.width = 0f
        imageAction.height = 0f
    }

    fun getImageBitmap(): Bitmap? {
        // Returns null while a load is pending, so the placeholder shown during loading is never
        // handed out as the image.
        return if (!loadingImage && imageView.drawable != null && imageView.drawable is BitmapDrawable)
            (imageView.drawable as BitmapDrawable).bitmap
        else null
    }

    private fun initLoadBuilder() {
        // The image view wraps its content with a 150dp minimum on each side, and adjustViewBounds
        // keeps the image's aspect ratio in its measured size.
        addView(imageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageView.minimumWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics
        ).toInt()

        imageView.minimumHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics
        ).toInt()

        imageView.adjustViewBounds = true
        imageView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // A zero measured size means there is nothing to place yet.
                if (imageView.measuredWidth != 0 && imageView.measuredHeight != 0) {

                    updatePoints()
                    // An action that already has a size keeps its stored geometry, and only a
                    // freshly loaded, unsized image is placed here.
                    if (loadingImage || imageAction.width != 0f && imageAction.height != 0f) {
                        return
                    }

                    // Center the action in the parent using the image view's adjusted size
                    val dX = (width - imageView.getWidth()) / 2f
                    val dY = (height - imageView.getHeight()) / 2f

                    // Map the centered position to action coordinates
                    actionInvertedPoint.set(dX, dY)
                    // Example: a 1000x800 parent and a 400x300 image view give dX 300 and dY 250,
                    // which the inverted matrix then turns into action units.
                    actionInvertedPoint.transform(invertMatrix)

                    imageAction.x = actionInvertedPoint.x
                    imageAction.y = actionInvertedPoint.y

                    // Action size in action coordinates
                    val actionWidth =
                        imageView.width * imageView.scaleX * invertMatrixValues[Matrix.MSCALE_X]
                    val actionHeight =
                        imageView.height * imageView.scaleY * invertMatrixValues[Matrix.MSCALE_Y]

                    // View size times the view's current scale times the inverse matrix's scale
                    // gives action units, e.g. 400 px at inverse scale 0.5 gives width 200.
                    imageAction.width = actionWidth
                    imageAction.height = actionHeight

                    minWidth = actionWidth * 0.05f
                    maxWidth = actionWidth * 3
                    minHeight = actionHeight * 0.05f
                    maxHeight = actionHeight * 3

                    // This second call applies the size just computed, because the first call
                    // returned early on the unsized action.
                    updatePoints()
                }
            }
        })
    }

    private fun initLoadBuilder(builder: ImageRequest.Builder): ImageRequest.Builder {
        // Requests are capped at the larger display dimension in both directions, scaled to fit
        // and kept out of the disk cache.
        val maxSize = maxOf(
            getDisplayHeight(imageView.context),
            getDisplayWidth(imageView.context),
        )

        builder.diskCachePolicy(CachePolicy.DISABLED)
        builder.size(maxSize, maxSize)
        builder.scale(Scale.FIT)
        builder.placeholder(android.R.drawable.progress_indeterminate_horizontal)
        builder.listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {

            }

            override fun onCancel(request: ImageRequest) {
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                LogUtils.logException(result.throwable)
                loadingImage = false
                listener?.onError()
            }

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                loadingImage = false
                // Each successful load puts the action into drag state, which makes the image view
                // visible.
                isDragStarted = true
            }
        })

        return builder
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Always consumes the event, so the handler receives the whole gesture after the down
        // event.
        super.onTouchEvent(event)
        touchHandler.onTouchEvent(event)
        return true
    }

    override fun onMatrixChanged() {
        super.onMatrixChanged()
        // Keeps the image aligned when the canvas transform changes.
        updatePoints()
        invalidate()
    }

    override var isDragStarted: Boolean
        get() = imageAction.isDragStarted
        set(dragStarted) {
            imageAction.isDragStarted = dragStarted
            if (dragStarted) {
                updatePoints()
                showDragViews()
            } else {
                hideDragViews()
            }
        }

    private fun internalResetAction(imageAction: T) {
        this.imageAction = imageAction

        // For a sized action, derive the min and max sizes from it.
        if (imageAction.width != 0f && imageAction.height != 0f) {
            // Limits are refreshed only for sized actions. An unsized action keeps the previous
            // limits until the layout listener sets them.
            minWidth = imageAction.width * 0.05f
            maxWidth = imageAction.width * 3
            minHeight = imageAction.height * 0.05f
            maxHeight = imageAction.height * 3
        }

        if (imageAction.isDragStarted) {
            updatePoints()
            showDragViews()
        } else {
            hideDragViews()
        }
    }

    fun recycle() {
        if (imageView.drawable == null) {
            return
        }

        // Drops the image from the view, and does nothing when the view already has no drawable.
        imageView.setImageBitmap(null)
    }

    private fun setImageViewX(imageViewX: Float) {
        if (imageView.width != 0) {
            // A view scales around its centre pivot by default, so the visible left edge sits (1 −
            // s)·w/2 right of x. Subtracting that puts the scaled edge on the target, e.g. width
            // 400, scaleX 0.5 and target 100 give x 0.
            imageView.x = imageViewX - (1 - imageView.scaleX) * imageView.width / 2
        }

    }

    private fun setImageViewY(imageViewY: Float) {
        if (imageView.height != 0) {
            imageView.y = imageViewY - (1 - imageView.scaleY) * imageView.height / 2
        }
    }

    private fun setImageViewWidth(imageViewWidth: Float) {
        if (imageView.width != 0) {
            // Size is applied as scale rather than as layout size. It is skipped before the first
            // layout, while width is 0.
            imageView.scaleX = imageViewWidth / imageView.width
        }
    }

    private fun setImageViewHeight(imageViewHeight: Float) {
        if (imageView.height != 0) {
            imageView.scaleY = imageViewHeight / imageView.height
        }
    }

    private fun updatePoints() {
        val actionWidth = imageAction.width
        val actionHeight = imageAction.height

        // An unsized action has nothing to place until the layout listener sizes it.
        if (actionWidth == 0f) {
            // Not loaded.
            return
        }

        if (actionHeight == 0f) {
            return
        }

        // Action size in view coordinates
        val width = actionWidth * drawMatrixValues[Matrix.MSCALE_X]
        val height = actionHeight * drawMatrixValues[Matrix.MSCALE_Y]
        // drawMatrix scale turns action size into pixels, e.g. width 200 at scale 2 gives 400.
        setImageViewWidth(width)
        setImageViewHeight(height)

        actionInvertedPoint.set(imageAction.x, imageAction.y)
        actionInvertedPoint.transform(drawMatrix)

        setImageViewX(actionInvertedPoint.x)
        setImageViewY(actionInvertedPoint.y)
    }

    private fun adjustBounds() {

        // Action position in view coordinates
        actionInvertedPoint.set(imageAction.x, imageAction.y)
        actionInvertedPoint.transform(drawMatrix)

        // Keep the action within bounds
        val width = imageAction.width * drawMatrixValues[Matrix.MSCALE_X]
        val height = imageAction.height * drawMatrixValues[Matrix.MSCALE_Y]

        // The image's left edge may not pass this view's right edge, and its right edge may not
        // pass x 0, so some part stays on screen. The same holds vertically.
        if (actionInvertedPoint.x > measuredWidth) actionInvertedPoint.x = measuredWidth.toFloat()
        if (actionInvertedPoint.y > measuredHeight) actionInvertedPoint.y =
            measuredHeight.toFloat()
        if (actionInvertedPoint.x + width < 0) actionInvertedPoint.x = -width
        if (actionInvertedPoint.y + height < 0) actionInvertedPoint.y = -height

        // Converts the clamped pixel position back into action units.
        actionInvertedPoint.transform(invertMatrix)
        imageAction.x = actionInvertedPoint.x
        imageAction.y = actionInvertedPoint.y
    }

    private fun adjustScaleSize() {

        // Min width
        if (imageAction.width < minWidth) {
            // Width and height snap together to stored pairs that share one factor of the sized
            // action, so its aspect ratio is kept.
            imageAction.width = minWidth
            imageAction.height = minHeight
        }

        // Max width
        if (imageAction.width > maxWidth) {
            imageAction.width = maxWidth
            imageAction.height = maxHeight
        }
    }

    private fun showDragViews() {
        // INVISIBLE rather than GONE keeps the view measured, so the layout listener can still
        // place it.
        imageView.visibility = VISIBLE
    }

    private fun hideDragViews() {
        imageView.visibility = INVISIBLE
    }

    /**
     * Called by the drag listener on a single tap-up, and does nothing in this class.
     */
    protected open fun onSingleTap(x: Float, y: Float) {}

    interface Listener {
        fun onError()
    }

    private inner class DragListener : TransformedDragListener.Listener {
        override fun onStartDrag(absoluteX: Float, absoluteY: Float) {}
        override fun onCancelDrag() {}
        override fun onFinishDrag(
            initialAbsoluteX: Float, initialAbsoluteY: Float,
            initialX: Float, initialY: Float,
            x: Float, y: Float
        ) {
        }

        override fun onSingleTapUp(x: Float, y: Float) {
            onSingleTap(x, y)
        }

        override fun onMoveDrag(
            initialX: Float, initialY: Float,
            prevX: Float, prevY: Float,
            x: Float, y: Float
        ) {

            // Moves by the delta since the previous event, then clamps the position and refreshes
            // the view.
            imageAction.x += x - prevX
            imageAction.y += y - prevY

            adjustBounds()
            updatePoints()
        }
    }

    private inner class TouchListener : TransformedDragListener(
        invertMatrixValues,
        DragListener()
    ) {
        override fun onScaleStart(handler: TouchHandler) {}
        override fun onScaleMove(handler: TouchHandler) {
            val scale = handler.scaleFactor
            // A NaN factor would corrupt the stored size for good, so the event is skipped.
            if (scale.isNaN()) return

            val pW = imageAction.width
            val pH = imageAction.height

            // Update the scale size
            imageAction.width *= scale
            imageAction.height *= scale

            adjustScaleSize()

            val newWidth = imageAction.width
            val newHeight = imageAction.height

            // Scale around the center
            val diffX = (pW - newWidth) / 2f
            val diffY = (pH - newHeight) / 2f
            imageAction.transform(diffX, diffY, 1.0f)

            updatePoints()
        }

        override fun onScaleFinish() {}
    }
}
