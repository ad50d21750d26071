/*
 * Draws an image whose rectangle (x, y, width, height) is rotated about its center by rotation
 * degrees. draw rotates the canvas around that center and delegates to the parent. contains and
 * corner resizing both use an android Matrix to undo the rotation before working in the unrotated
 * rectangle. Resizing keeps the corner opposite the dragged one fixed on screen and then rebuilds
 * an axis-aligned rectangle from the result.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.zalrorex.liveboard.util.getProjectedPoint
import com.zalrorex.liveboard.util.mapPoints
import kotlin.math.max
import kotlin.math.min

open class DrawingActionUrlImage(deserialized: Boolean) : DrawingActionImage(deserialized) {
    override val name: String get() = NAME
    var imageUrl: String? = null
    var encodedImage: String? = null
    var rotation: Float = .0f
    override fun draw(canvas: Canvas, scale: Float) {
        // Saving and restoring to the returned count keeps the rotation from affecting anything
        // drawn afterwards.
        val restoreCount = canvas.save()
        canvas.rotate(rotation, x + width / 2, y + height / 2)
        super.draw(canvas, scale)
        canvas.restoreToCount(restoreCount)
    }

    override fun contains(x: Float, y: Float): Boolean {
        // A zero-size image never reports a hit.
        if (width == 0f || height == 0f) {
            return false
        }
        val rect = RectF(this.x, this.y, this.x + width, this.y + height)
        val matrix = Matrix()
        // Rotate the touch point back into the unrotated frame of the image
        matrix.setRotate(-rotation, rect.centerX(), rect.centerY())
        val touchPoint = PointF(x, y).apply { matrix.mapPoints(this) }
        return rect.contains(touchPoint.x, touchPoint.y)
    }

    override fun resizeCorner(corner: Int, deltaX: Float, deltaY: Float) {
        // Codes 5, 6, 9 and 10 select the dragged corner: top-left, bottom-left, top-right and
        // bottom-right respectively. Any other code throws.
        val pivotPoint = when (corner) {
            5
            -> PointF(x, y)

            6
            -> PointF(x, y + height)

            9
            -> PointF(x + width, y)

            10
            -> PointF(x + width, y + height)

            else
            -> throw IllegalArgumentException("Not supported corner")
        }
        // A null result leaves the image unchanged.
        val rect = getTransformedRect(pivotPoint, deltaX, deltaY) ?: return
        x = rect.left
        y = rect.top
        width = rect.width()
        height = rect.height()
        bounds = null
    }

    private fun getTransformedRect(
        transformationPoint: PointF,
        deltaX: Float,
        deltaY: Float
    ): RectF? {
        val matrix = Matrix()
        // Moves the dragged corner into on-screen, rotated coordinates.
        val rotationPoint = PointF(x + width / 2, y + height / 2)
        matrix.setRotate(rotation, rotationPoint.x, rotationPoint.y)
        matrix.mapPoints(transformationPoint)
        // Reflects the corner through the center to get the opposite corner, which stays fixed.
        // For example, for rect (0,0,100,50) and corner 10, the center is (50,25), the corner is
        // (100,50) and the anchor is (0,0).
        val transformationAnchorPoint = PointF(
            rotationPoint.x * 2 - transformationPoint.x,
            rotationPoint.y * 2 - transformationPoint.y
        )

        val projected = getProjectedPoint(
            PointF(
                transformationAnchorPoint.x,
                transformationAnchorPoint.y
            ),
            PointF(
                transformationPoint.x,
                transformationPoint.y
            ),
            PointF(
                transformationPoint.x + deltaX,
                transformationPoint.y + deltaY
            )
        )
        // Rejects any drag that brings the new corner level with or past the anchor on either
        // axis, which would give zero or flipped size. An axis where the corner and anchor already
        // coincide is not checked.
        if (transformationPoint.x > transformationAnchorPoint.x) {
            if (projected.x <= transformationAnchorPoint.x) {
                return null
            }
        } else if (transformationPoint.x < transformationAnchorPoint.x) {
            if (projected.x >= transformationAnchorPoint.x) {
                return null
            }
        }
        if (transformationPoint.y > transformationAnchorPoint.y) {
            if (projected.y <= transformationAnchorPoint.y) {
                return null
            }
        } else if (transformationPoint.y < transformationAnchorPoint.y) {
            if (projected.y >= transformationAnchorPoint.y) {
                return null
            }
        }

        // The new center is the midpoint between the moved corner and the fixed anchor. Rotating
        // both points back about this center yields the unrotated rectangle.
        val newRotationPoint = PointF(
            (projected.x + transformationAnchorPoint.x) / 2,
            (projected.y + transformationAnchorPoint.y) / 2
        )

        matrix.setRotate(-rotation, newRotationPoint.x, newRotationPoint.y)
        matrix.mapPoints(
            projected,
            transformationAnchorPoint
        )

        // Using min and max orders the edges whichever corner was dragged. For example, a
        // projected corner (120,60) with anchor (0,0) gives a rect of 0,0,120,60.
        return RectF(
            min(projected.x, transformationAnchorPoint.x),
            min(projected.y, transformationAnchorPoint.y),
            max(projected.x, transformationAnchorPoint.x),
            max(projected.y, transformationAnchorPoint.y),
        )
    }

    /**
     * Adds the URL, encoded image and rotation on top of the parent's copy.
     */
    override fun copy(): DrawingActionUrlImage {
        return (super.copy() as DrawingActionUrlImage).apply {
            this.imageUrl = this@DrawingActionUrlImage.imageUrl
            this.encodedImage = this@DrawingActionUrlImage.encodedImage
            this.rotation = this@DrawingActionUrlImage.rotation
        }
    }

    companion object {
        const val NAME = "imageMeta"
    }
}
