package com.zalrorex.liveboard.util

import android.graphics.Matrix

/**
 * Point kept in a float array so that a [Matrix] can map it in place.
 */
open class ArrayPointF {
    private val point = FloatArray(2)

    var x: Float
        get() = point[0]
        set(x) {
            point[0] = x
        }

    var y: Float
        get() = point[1]
        set(y) {
            point[1] = y
        }

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /**
     * With a single array mapPoints writes the mapped coordinates back, so x and y change in
     * place.
     */
    fun transform(matrix: Matrix) {
        matrix.mapPoints(point)
    }
}
