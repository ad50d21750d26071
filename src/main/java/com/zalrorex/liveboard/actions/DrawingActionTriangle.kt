/*
 * Models a triangle as three two-element [x, y] arrays that are built in one of two ways: by an
 * initial drag from a start point, or by fitting to a flat list of traced coordinates. After an
 * initial drag, vertex1 is the apex and the other two form a horizontal base mirrored around it.
 * Dragging, setting a single point and transforming all set the invalidate flag. On its next call,
 * draw rebuilds the cached Path from the vertices; otherwise it reuses the cached Path. Hit
 * testing, drag handles, remove-point placement and copying all read the same three arrays.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF

import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.calculateDistance
import com.zalrorex.liveboard.util.isInsideTriangle

class DrawingActionTriangle(deserialized: Boolean) : DrawingActionShape(deserialized) {
    override val name: String get() = NAME
    override val verticesCount: Int get() {
        return 3
    }

    /**
     * Each vertex is stored as [x, y]. After onInitialDrag, vertex1 is the apex, vertex2 is the
     * mirrored base corner and vertex3 follows the pointer.
     */
    var vertex1 = FloatArray(2)
    var vertex2 = FloatArray(2)
    var vertex3 = FloatArray(2)
    var startX: Float = 0f
    var startY: Float = 0f
    var endX: Float = 0f
    var endY: Float = 0f

    /**
     * Returns the vertex array with the smallest y, which is the highest vertex on an Android
     * canvas. If two vertices tie, the earlier one wins. The array itself is returned, not a copy,
     * so writing to it moves that vertex. The !! cannot fail because the list always holds three
     * elements.
     */
    fun getTop(): FloatArray {
        return listOf(vertex1, vertex2, vertex3).minByOrNull { it[1] }!!
    }

    override fun setPoints(startX: Float, startY: Float, endX: Float, endY: Float) {
    }

    /**
     * Cached outline. It is rebuilt only when invalidate is set, and invalidate starts as true so
     * the first draw builds it.
     */
    private var path: Path? = null
    private var invalidate: Boolean = true
    override fun draw(canvas: Canvas, scale: Float) {
        if (invalidate) {
            if (path == null) {
                path = Path()
            } else {
                // Resetting the existing Path reuses it instead of allocating a new one on every
                // rebuild.
                path!!.reset()
            }
            invalidate = false

            path!!.apply {
                moveTo(vertex1[0], vertex1[1]) // Top
                lineTo(vertex2[0], vertex2[1]) // Bottom left
                lineTo(vertex3[0], vertex3[1]) // Bottom right
                close()
            }
        }
        canvas.drawPath(path!!, paint)
    }

    /**
     * All three vertices collapse onto the touch point, so isIdeal stays true until the pointer
     * moves.
     */
    override fun onInitialDragStart(x: Float, y: Float) {
        vertex1[0] = x
        vertex1[1] = y
        vertex2[0] = x
        vertex2[1] = y
        vertex3[0] = x
        vertex3[1] = y
        invalidate = true
    }

    /**
     * Mirrors the pointer's x around the apex so the base stays symmetric. For example, with the
     * apex at (100, 50) and the pointer at (130, 90), vertex2 becomes (70, 90) and vertex3 becomes
     * (130, 90).
     */
    override fun onInitialDrag(x: Float, y: Float) {
        vertex2[0] = vertex1[0] + vertex1[0] - x
        vertex2[1] = y
        vertex3[0] = x
        vertex3[1] = y
        invalidate = true
    }

    /**
     * Translates every vertex by the same delta, so the shape moves without changing size.
     */
    override fun onDrag(deltaX: Float, deltaY: Float) {
        vertex1[0] += deltaX
        vertex1[1] += deltaY
        vertex2[0] += deltaX
        vertex2[1] += deltaY
        vertex3[0] += deltaX
        vertex3[1] += deltaY
        invalidate = true
    }

    /**
     * Uses exact float equality, so the result is true only when all three vertices are the same
     * point, as right after onInitialDragStart.
     */
    override val isIdeal: Boolean get() {
        return vertex1[0] == vertex2[0] &&
                vertex2[0] == vertex3[0] &&
                vertex1[1] == vertex2[1] &&
                vertex2[1] == vertex3[1]
    }

    override fun contains(x: Float, y: Float): Boolean {
        val p = PointF(x, y)
        val v1 = PointF(vertex1[0], vertex1[1])
        val v2 = PointF(vertex2[0], vertex2[1])
        val v3 = PointF(vertex3[0], vertex3[1])
        return isInsideTriangle(v2, v1, v3, p)
    }

    override fun getDragPoints(
        outlineX: Float,
        outlineY: Float,
        points: List<ArrayPointF>
    ) {
        // Writes the vertices into the first three entries in order. Entries past index 2 are left
        // untouched, and a shorter list receives only as many vertices as it has room for.
        points.forEachIndexed { index, point ->
            when (index) {
                0 -> {
                    point.set(vertex1[0], vertex1[1])
                }

                1 -> {
                    point.set(vertex2[0], vertex2[1])
                }

                2 -> {
                    point.set(vertex3[0], vertex3[1])
                }
            }

        }
    }

    override fun getRemovePoint(
        invertedToolBarWidth: Float,
        invertedToolBarHeight: Float,
        invertedOptionBarWidth: Float,
        invertedOptionBarHeight: Float,
        visibleX: Float,
        visibleY: Float,
        toolBarPoint: ArrayPointF,
        optionsBarPoint: ArrayPointF?,
        displayWidth: Int,
        displayHeight: Int,
        offset: BoardOffsets,
        outline: Float,
        toolbarsBetween: Float,
        top: Float,
        bottom: Float,
        end: Float,
        start: Float
    ) {
        // Replaces the caller's top, bottom, end and start with the vertices' bounding box. For
        // example, vertices (0,10), (5,0) and (8,6) give top 0, bottom 10, end 8 and start 0.
        val minYTemp = listOf(vertex1, vertex2, vertex3).minBy { point -> point[1] }[1]
        val maxYTemp = listOf(vertex1, vertex2, vertex3).maxBy { point -> point[1] }[1]
        val minXTemp = listOf(vertex1, vertex2, vertex3).minBy { point -> point[0] }[0]
        val maxXTemp = listOf(vertex1, vertex2, vertex3).maxBy { point -> point[0] }[0]
        super.getRemovePoint(
            invertedToolBarWidth,
            invertedToolBarHeight,
            invertedOptionBarWidth,
            invertedOptionBarHeight,
            visibleX,
            visibleY,
            toolBarPoint,
            optionsBarPoint,
            displayWidth,
            displayHeight,
            offset,
            outline,
            toolbarsBetween,
            minYTemp,
            maxYTemp,
            maxXTemp,
            minXTemp
        )
    }

    /**
     * Indices 0 to 2 map to vertex1 to vertex3. Any other index changes nothing but still marks
     * the path for a rebuild.
     */
    override fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF) {
        when (index) {
            0 -> {
                vertex1[0] = point.x
                vertex1[1] = point.y
            }

            1 -> {
                vertex2[0] = point.x
                vertex2[1] = point.y
            }

            2 -> {
                vertex3[0] = point.x
                vertex3[1] = point.y
            }
        }
        invalidate = true
    }

    /**
     * Zeroed x values count as unset in convertPathToPoints, so after a reset the first traced
     * point seeds both base vertices.
     */
    override fun reset() {
        vertex1[0] = 0f
        vertex1[1] = 0f
        vertex2[0] = 0f
        vertex2[1] = 0f
        vertex3[0] = 0f
        vertex3[1] = 0f
    }

    /**
     * Scales about the origin and then translates. For example, (10, 20) with scale 2 and
     * translation (5, -5) becomes (25, 35).
     */
    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        vertex2[0] = (vertex2[0] * scale) + translateX
        vertex2[1] = (vertex2[1] * scale) + translateY
        vertex1[0] = (vertex1[0] * scale) + translateX
        vertex1[1] = (vertex1[1] * scale) + translateY
        vertex3[0] = (vertex3[0] * scale) + translateX
        vertex3[1] = (vertex3[1] * scale) + translateY
        invalidate = true
        // Infinite results are only logged and are left in place. correctPoints can zero them
        // afterwards.
        if (vertex2[0].isInfinite() || vertex2[1].isInfinite() ||
            vertex3[0].isInfinite() || vertex3[1].isInfinite() ||
            vertex1[0].isInfinite() || vertex1[1].isInfinite()
        ) {
            val e = IllegalArgumentException(
                "Value is infinite: " +
                        "left = ${vertex2.contentToString()}, right = ${vertex3.contentToString()}, " +
                        "top = ${vertex1.contentToString()}. scale = $scale"
            )
            LogUtils.logException(e)
        }
    }

    /**
     * copyInto fills the copy's own arrays, so the copy and the original never share vertex
     * storage. The cast assumes super.copy() returns a DrawingActionTriangle.
     */
    override fun copy(): DrawingActionShape {
        return (super.copy() as DrawingActionTriangle).apply {
            this@DrawingActionTriangle.vertex2.copyInto(this.vertex2)
            this@DrawingActionTriangle.vertex1.copyInto(this.vertex1)
            this@DrawingActionTriangle.vertex3.copyInto(this.vertex3)
        }
    }

    // Picks the leftmost and rightmost points as the base, then the point farthest from that base as the apex
    fun convertPathToPoints(points: List<Float>) {
        // The list is read as x, y pairs. An odd length makes points[i + 1] go out of bounds on
        // the last step.
        for (i in 0..points.lastIndex step 2) {
            val nx = points[i]
            val ny = points[i + 1]
            // An x of exactly 0 is treated as unset, so the next point always replaces that base
            // vertex. For example, zeroed vertices and points [2,5, 8,1, 4,9] give left (2,5) and
            // right (8,1).
            if (vertex2[0] == .0f || nx < vertex2[0]) {
                vertex2[0] = nx
                vertex2[1] = ny
            }
            if (vertex3[0] == .0f || nx > vertex3[0]) {
                vertex3[0] = nx
                vertex3[1] = ny
            }
        }
        val left = PointF(vertex2[0], vertex2[1])
        val right = PointF(vertex3[0], vertex3[1])
        var maxDistance = .0f
        for (i in 0..points.lastIndex step 2) {
            val nx = points[i]
            val ny = points[i + 1]
            val newPoint = PointF(nx, ny)
            val newDistance = calculateDistance(newPoint, left, right)
            // Comparison is strict and starts from 0. Ties therefore keep the earlier point, and
            // if no distance is positive, vertex1 keeps its previous value.
            if (maxDistance < newDistance) {
                maxDistance = newDistance
                vertex1[0] = nx
                vertex1[1] = ny
            }
        }
        // Only logs the problem; any infinite coordinates stay in the vertices.
        if (vertex2[0].isInfinite() || vertex2[1].isInfinite() || vertex3[0].isInfinite() ||
            vertex3[1].isInfinite() || vertex1[0].isInfinite() || vertex1[1].isInfinite()
        ) {
            val e = IllegalArgumentException(
                "Value is infinite: " +
                        "left = ${vertex2.contentToString()}, right = ${vertex3.contentToString()}, " +
                        "top = ${vertex1.contentToString()}. points: $points"
            )
            LogUtils.logException(e)
        }
    }


    /**
     * Zeroes each infinite coordinate and reports whether any were changed. NaN is not infinite,
     * so NaN values pass through unchanged. The invalidate flag is not set here.
     */
    fun correctPoints(): Boolean {
        var corrected = false
        if (vertex2[0].isInfinite()) {
            corrected = true
            vertex2[0] = 0f
        }
        if (vertex2[1].isInfinite()) {
            corrected = true
            vertex2[1] = 0f
        }
        if (vertex3[0].isInfinite()) {
            corrected = true
            vertex3[0] = 0f
        }
        if (vertex3[1].isInfinite()) {
            corrected = true
            vertex3[1] = 0f
        }
        if (vertex1[0].isInfinite()) {
            corrected = true
            vertex1[0] = 0f
        }
        if (vertex1[1].isInfinite()) {
            corrected = true
            vertex1[1] = 0f
        }
        return corrected
    }

    companion object {
        const val NAME = "triangle"
    }
}
