/*
 * Base view for an on-canvas drawing action: it holds the action, a draw matrix with its inverse,
 * and an optional touch handler that receives every touch event. applyTransformation routes to
 * applyDrawMatrix, so overrides of either must call super to keep both matrices in step.
 */
package com.zalrorex.liveboard.pages.widgets.drawing

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.drawing.TouchHandler

@SuppressLint("ViewConstructor")
open class ActionView <ACTION: DrawingAction> (context: Context, action: ACTION): FrameLayout(context) {

    var action = action
    protected val drawMatrix: Matrix = Matrix()
    protected val invertedMatrix: Matrix = Matrix()
    protected var touchHandler: TouchHandler? = null
    var scaleListener: ScaleListener? = null

    @CallSuper
    open fun applyDrawMatrix(matrix: Matrix) {
        drawMatrix.set(matrix)
        // If the matrix is singular, invert returns false and invertedMatrix keeps its previous
        // value.
        drawMatrix.invert(invertedMatrix)
    }

    @CallSuper
    open fun applyTransformation(matrix: Matrix) {
        applyDrawMatrix(matrix)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a handler the event is reported as unconsumed.
        return touchHandler?.onTouchEvent(event) ?: false
    }

    @CallSuper
    open fun resetAction(action: ACTION) {
        this.action = action
    }


    interface ScaleListener{
        fun onScaleStarted(handler: TouchHandler)
        fun onScaleMove(handler: TouchHandler)
        fun onScaleFinish()
    }
}
