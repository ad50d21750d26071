/*
 * Places an image as a rectangle given by x, y, width and height, drawn from a temporary drawable
 * or from a file loaded through Coil. The first draw turns the rectangle into cached pixel bounds,
 * and resizeCorner clears that cache so the next draw recomputes it. contains tests touches
 * against the current rectangle. The touch handlers are empty, so geometry changes through
 * resizeCorner, transform and direct field writes.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable

import androidx.compose.runtime.internal.StabilityInferred

import coil.Coil

import com.zalrorex.liveboard.util.getProjectedPoint
import com.zalrorex.liveboard.util.image.get

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

@StabilityInferred(parameters = 0)
abstract class DrawingActionImage(
    deserialized: Boolean
) : DrawingAction(deserialized), Draggable, BackgroundAction {
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f
    override var isDragStarted = false

    /**
     * Cached pixel bounds. A null value makes draw recompute them from x, y, width and height.
     */
    protected var bounds: Rect? = null
    var imageFileName: String? = null
    var imageFile: File? = null
    var tempImageDrawable: Drawable? = null

    override fun onTouchDown(x: Float, y: Float) {}

    override fun onTouchMove(x: Float, y: Float) {}

    override fun onTouchUp(x: Float, y: Float) {}

    override fun draw(canvas: Canvas, scale: Float) {
        if ((imageFile?.exists() != true) && tempImageDrawable == null) {
            return
        }

        // A temporary drawable is used before the file. Loading the file blocks the calling thread
        // in runBlocking until Coil returns, with hardware bitmaps disallowed.
        val imageDrawable = tempImageDrawable ?: imageFile?.let { file ->
            runBlocking {
                Coil.get {
                    data(file)
                    dispatcher(Dispatchers.Main.immediate)
                    allowHardware(false)
                }
            }
        }

        imageDrawable?.run {
            if (this@DrawingActionImage.bounds == null) {
                // A zero width or height is replaced by the size of the drawable's current bounds,
                // or by its intrinsic size when those bounds are empty.
                if (width == 0f || height == 0f) {
                    width = (if (this.bounds.isEmpty) intrinsicWidth else this.bounds.width()).toFloat()
                    height = (if (this.bounds.isEmpty) intrinsicHeight else this.bounds.height()).toFloat()
                }
                // Edges are rounded to whole pixels, so x 10.4 with width 20 gives left 10 and
                // right 30.
                this@DrawingActionImage.bounds = Rect(
                    x.roundToInt(),
                    y.roundToInt(),
                    (x + width).roundToInt(),
                    (y + height).roundToInt()
                )
            }
            setBounds(this@DrawingActionImage.bounds!!)
            draw(canvas)
        }
    }

    open fun contains(x: Float, y: Float): Boolean {
        if (width == 0f || height == 0f) {
            return false
        }

        // Rect.contains includes left and top but excludes right and bottom, and the touch is
        // truncated. With left 10 and right 30, a touch at 29.9 hits and one at 30.0 misses.
        return Rect(
            this.x.roundToInt(),
            this.y.roundToInt(),
            (this.x + width).roundToInt(),
            (this.y + height).roundToInt()
        ).contains(x.toInt(), y.toInt())
    }

    /**
     * Only the four listed corner values resize. Every call clears the cached bounds, so the next
     * draw rebuilds them.
     */
    open fun resizeCorner(corner: Int, deltaX: Float, deltaY: Float) {
        when (corner) {
            5 -> resizeTopStart(deltaX, deltaY)
            9 -> resizeTopEnd(deltaX, deltaY)
            10 -> resizeBottomEnd(deltaX, deltaY)
            6 -> resizeBottomStart(deltaX, deltaY)
        }
        bounds = null
    }

    private fun resizeTopStart(deltaX: Float, deltaY: Float) {
        val current = PointF(x + deltaX, y + deltaY)
        val opposite = PointF(x + width, y + height)
        // The dragged corner, moved by the delta, goes to getProjectedPoint together with the
        // fixed opposite corner and the corner's current position, and the result becomes the new
        // corner.
        val projectedPosition = getProjectedPoint(
            opposite,
            PointF(x, y),
            current
        )

        // Each axis changes only while the new corner stays before the opposite edge, which keeps
        // the size positive. With x 10, width 20 and projected x 5, the result is x 5 and width
        // 25, with the right edge still at 30.
        if (x + width > projectedPosition.x) {
            width += x - projectedPosition.x
            x = projectedPosition.x
        }

        if (y + height > projectedPosition.y) {
            height += y - projectedPosition.y
            y = projectedPosition.y
        }
    }

    private fun resizeTopEnd(deltaX: Float, deltaY: Float) {
        val current = PointF(x + width + deltaX, y + deltaY)
        val opposite = PointF(x, y + height)
        val projectedPosition = getProjectedPoint(
            opposite,
            PointF(x + width, y),
            current
        )

        // The left edge stays fixed, so on this axis only width changes, and only when the new
        // edge lies right of x.
        if (x < projectedPosition.x) {
            width = projectedPosition.x - x
        }

        if (y + height > projectedPosition.y) {
            height += y - projectedPosition.y
            y = projectedPosition.y
        }
    }

    private fun resizeBottomEnd(deltaX: Float, deltaY: Float) {
        val current = PointF(x + width + deltaX, y + height + deltaY)
        val opposite = PointF(x, y)
        val projectedPosition = getProjectedPoint(
            opposite,
            PointF(x + width, y + height),
            current
        )

        // The top-left corner stays fixed, and each size is set only when the projected point lies
        // beyond it.
        if (x < projectedPosition.x) {
            width = projectedPosition.x - x
        }

        if (y < projectedPosition.y) {
            height = projectedPosition.y - y
        }
    }

    private fun resizeBottomStart(deltaX: Float, deltaY: Float) {
        val current = PointF(x + deltaX, y + height + deltaY)
        val opposite = PointF(x + width, y)
        val projectedPosition = getProjectedPoint(
            opposite,
            PointF(x, y + height),
            current
        )

        // The right edge stays while x and width move together; the top stays while height
        // changes.
        if (x + width > projectedPosition.x) {
            width += x - projectedPosition.x
            x = projectedPosition.x
        }

        if (y < projectedPosition.y) {
            height = projectedPosition.y - y
        }
    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        // Values are scaled about the origin and then shifted: x 10, width 20, scale 2 and
        // translateX 5 give x 25 and width 40.
        x = x * scale + translateX
        y = y * scale + translateY
        width *= scale
        height *= scale
    }

    /**
     * True only when both sizes are zero, although draw fills in the size when either one is zero.
     */
    fun isIdeal() = width == 0f && height == 0f

    override fun copy(): DrawingActionImage {
        // The File object is shared with the copy, not duplicated.
        val action = super.copy() as DrawingActionImage
        action.x = x
        action.y = y
        action.width = width
        action.height = height
        action.imageFileName = imageFileName
        action.imageFile = imageFile
        return action
    }

    companion object {
        /**
         * A new array is built on each access, so changing a returned array does not affect later
         * calls.
         */
        val subClassTypes: Array<String>
            get() = arrayOf(
                "imageMeta",
                "lockedImageMeta",
                DrawingActionGraph.NAME,
            )
    }
}
