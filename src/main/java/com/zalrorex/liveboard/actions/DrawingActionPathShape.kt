/*
 * A shape that draws vector path data stretched to fill the box between its raw start and end
 * corners. Every override that moves or resizes the box calls its parent and then sets invalidate.
 * draw rebuilds the cached Path only when that flag is set or no Path exists yet, and otherwise
 * reuses the cache. pathWidth and pathHeight give the size of the path data's own coordinate space
 * and are the divisors of the stretch.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import androidx.core.graphics.PathParser
import com.zalrorex.liveboard.util.ArrayPointF

class DrawingActionPathShape(deserialized: Boolean) : DrawingActionRectangle(deserialized) {
    override val name: String = NAME
    private var path: Path? = null
    var pathData: String? = null
    var pathWidth = 0f
    var pathHeight = 0f
    private var invalidate = true

    override val verticesCount: Int get() = 4

    constructor(template: PathDataTemplate) : this(false) {
        pathData = template.pathData
        pathWidth = template.width
        pathHeight = template.height
    }

    companion object {
        const val NAME = "pathShape"
    }

    override fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF) {
        super.setPoint(index, outlineX, outlineY, point)
        invalidate = true
    }

    override fun setPoints(startX: Float, startY: Float, endX: Float, endY: Float) {
        super.setPoints(startX, startY, endX, endY)
        invalidate = true
    }

    override fun reset() {
        super.reset()
        invalidate = true
    }

    override fun onInitialDragStart(x: Float, y: Float) {
        super.onInitialDragStart(x, y)
        invalidate = true
    }

    override fun onInitialDrag(x: Float, y: Float) {
        super.onInitialDrag(x, y)
        invalidate = true
    }

    override fun onDrag(deltaX: Float, deltaY: Float) {
        super.onDrag(deltaX, deltaY)
        invalidate = true
    }

    override fun resizeCorner(deltaX: Float, deltaY: Float) {
        super.resizeCorner(deltaX, deltaY)
        invalidate = true
    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        super.transform(translateX, translateY, scale)
        invalidate = true
    }

    override fun draw(canvas: Canvas, scale: Float) {
        // Without path data nothing is drawn and the cache is left as it is.
        val pathData = pathData ?: return
        if (path == null || invalidate){
            invalidate = false
            path = PathParser.createPathFromPathData(pathData)
            // Uses the raw corners, not the normalized bounds, so a box drawn up and to the left
            // gives negative scales and mirrors the path: 24 by 24 data from (100, 100) to (52,
            // 52) scales by -2 on both axes.
            val width =  endX - startX
            val height = endY - startY
            val scaleX = width / pathWidth
            val scaleY = height / pathHeight
            val scaleMatrix = Matrix().apply {
                // Scaling before translating puts the path data's origin on (startX, startY).
                postScale(scaleX, scaleY)
                postTranslate(startX, startY)
            }
            path!!.transform(scaleMatrix)
        }

        canvas.drawPath(path!!, paint)
    }

    /**
     * The cached Path is not copied; the new object's invalidate starts true, so it parses the
     * path on its first draw.
     */
    override fun copy(): DrawingActionShape {
        return (super.copy() as DrawingActionPathShape).also {
            it.pathData = pathData
            it.pathWidth = pathWidth
            it.pathHeight = pathHeight
        }
    }
}
