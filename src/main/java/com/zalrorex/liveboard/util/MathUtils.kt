/*
 * Geometry helpers for touch and gesture handling, all stateless and working in plain float
 * coordinates. They cover projecting a point onto a line, distances between points and from a
 * point to a line, near-segment and inside-triangle tests, and the angle between two pointers.
 * Results come back as new values, except the Matrix extension, which overwrites the PointF
 * objects it is given.
 */
package com.zalrorex.liveboard.util

import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

fun getProjectedPoint(base: PointF, secondBase: PointF, point: PointF): PointF {
    // Equal base points define no line, and len_sq would be zero, so the same point instance is
    // returned unchanged.
    if (base == secondBase) {
        return point
    }

    // Projection of point onto the line through base and secondBase
    val C = secondBase.x - base.x
    val D = secondBase.y - base.y

    val dot = (point.x - base.x) * C + (point.y - base.y) * D
    val len_sq = C * C + D * D

    // Example: base (0,0), secondBase (2,0), point (1,5) gives C=2, D=0, dot=2, len_sq=4, so the
    // result is (1,0).
    return PointF(base.x + C * dot / len_sq, base.y + dot * D / len_sq)
}

fun calculateDistance(
    point: PointF,
    leftPoint: PointF,
    rightPoint: PointF
): Float {
    val leftD = rightPoint.y - leftPoint.y
    val rightD = rightPoint.x - leftPoint.x

    // This is the distance to the infinite line through both points, not to the segment; equal
    // points make it 0/0, i.e. NaN.
    val d = abs(leftD * point.x - rightD * point.y + rightPoint.x * leftPoint.y - rightPoint.y * leftPoint.x) / sqrt((leftD * leftD + rightD * rightD).toDouble())

    return d.toFloat()
}

fun isPointInRangeFromSegment(point: PointF, leftPoint: PointF, rightPoint: PointF, minDistance: Float): Boolean {
    // A point on the segment has end distances summing exactly to its length, and minDistance is
    // the slack; ends (0,0),(4,0) and point (2,1) give sigma≈4.47, which passes for minDistance
    // 0.5.
    val sigma = calculateDistance(point, leftPoint) + calculateDistance(point, rightPoint)
    val delta = calculateDistance(leftPoint, rightPoint)
    return sigma <= (delta + minDistance) && sigma >= (delta - minDistance)
}

private fun calculateDistance(first: PointF, second: PointF) =
        sqrt((first.x - second.x).toDouble().pow(2.0) + (first.y - second.y).toDouble().pow(2.0)).toFloat()

fun calculateDistance(x1: Float, y1: Float, x2: Float, y2: Float) =
        sqrt((x1 - x2).toDouble().pow(2.0) + (y1 - y2).toDouble().pow(2.0)).toFloat()


/**
 * Truncating both sides to Int before comparing tolerates fractional excess, e.g. 10.0 against
 * 10.4.
 */
fun isInsideTriangle(p1: PointF, p2: PointF, p3: PointF, targetPoint: PointF) =
        calculateTriangleArea(p1, p2, p3).toInt() == (calculateTriangleArea(targetPoint, p2, p3) + calculateTriangleArea(p1, targetPoint, p3) + calculateTriangleArea(p1, p2, targetPoint)).toInt()

private fun calculateTriangleArea(p1: PointF, p2: PointF, p3: PointF) =
        (abs(p1.x * (p2.y - p3.y) + p2.x * (p3.y - p1.y) + p3.x * (p1.y - p2.y)) / 2.0)

fun calculateAngle(event: MotionEvent): Float {
    if (event.pointerCount < 2) {
        return 0f
    }
    val x = event.getX(0) - event.getX(1)
    val y = event.getY(0) - event.getY(1)
    // Gives the angle of the vector from pointer 1 to pointer 0, in degrees within (-180, 180].
    val rad = atan2(y, x)
    return Math.toDegrees(rad.toDouble()).toFloat()
}

fun Matrix.mapPoints(vararg points: PointF) {
    // Matrix.mapPoints needs interleaved x,y floats, so points are packed in pairs, mapped, then
    // written back.
    val array = FloatArray(2 * points.size)
    for (i in points.indices) {
        val point = points[i]
        array[2 * i] = point.x
        array[(2 * i) + 1] = point.y
    }

    mapPoints(array)

    for (i in points.indices) {
        val point = points[i]
        point.x = array[(2 * i)]
        point.y = array[(2 * i) + 1]
    }
}
