/*
 * Reduces a freehand line, given as a flat list of x,y floats, to fewer points with the Simplify
 * library, and flattens the result back into the same format.
 */
package com.zalrorex.liveboard.util

import com.goebl.simplify.PointExtractor
import com.goebl.simplify.Simplify
import com.zalrorex.liveboard.network.data.actions.FreeLinePoint

object SimplifyUtils {

  private const val SIMPLIFY_TOLERANCE = 1.0

  fun simplifyArrayPoints(points: List<Float>): List<Float> {
    // The empty array only gives the library the element type for the array it returns.
    val simplify = Simplify(
      emptyArray<FreeLinePoint>(),
      PointExecutor()
    )

    // The input must be ordered x,y pairs; with an odd count, the last chunk has one element and
    // it[1] throws.
    val simplifyPoints = points.chunked(2) {
      FreeLinePoint(it[0], it[1])
    }.toTypedArray()

    // The tolerance is in the points' own units; false turns off the library's highest-quality
    // mode.
    val simplified = simplify.simplify(simplifyPoints, SIMPLIFY_TOLERANCE, false)

    val newPoints = mutableListOf<Float?>()

    simplified.forEach {
      newPoints.addAll(listOf(it?.x, it?.y))
    }

    return newPoints.filterNotNull().toMutableList()
  }

  class PointExecutor : PointExtractor<FreeLinePoint> {
      override fun getX(point: FreeLinePoint) = point.x.toDouble()
      override fun getY(point: FreeLinePoint) = point.y.toDouble()
  }
}
