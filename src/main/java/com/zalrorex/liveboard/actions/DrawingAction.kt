/*
 * Base for actions that paint on a canvas. Subclasses supply draw, touch handling and transform,
 * while this class holds the Paint and shared flags and builds copies.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Paint
import java.util.UUID

abstract class DrawingAction protected constructor(deserialized: Boolean) : Action(deserialized) {
    var paint: Paint = Paint()
    var targetId: String? = null
    var duration: Long = 0
    var doNotDraw: Boolean = false

    abstract fun draw(canvas: Canvas, scale: Float)

    abstract fun onTouchDown(x: Float, y: Float)

    abstract fun onTouchMove(x: Float, y: Float)

    abstract fun onTouchUp(x: Float, y: Float)

    open fun reset() {}

    open fun setStrokeWidth(strokeWidth: Float) {
        paint.strokeWidth = strokeWidth
    }

    abstract fun transform(translateX: Float, translateY: Float, scale: Float)

    fun ensureNunNullPaint() {
        if (paint == null) {
            paint = Paint()
        }
    }

    open fun copy(): DrawingAction {

        // Copies go through ActionFactory, so an unlisted subclass throws here. A copy gets a new
        // id, the creator, drawing and page, and its own Paint, but not order, targetId, duration,
        // doNotDraw or subclass fields.
        val action = ActionFactory.newAction(javaClass) as DrawingAction
        action.id = UUID.randomUUID().toString()
        action.creatorId = this.creatorId
        action.drawingId = this.drawingId
        action.pageNumber = this.pageNumber
        action.paint = Paint(this.paint)
        return action
    }

    open fun resetPaint() {
        // Swaps in a copy, so later paint changes no longer touch a Paint shared with another
        // holder.
        paint = Paint(paint)
    }

    companion object {
        const val NAME = "drawingAction"
    }
}
