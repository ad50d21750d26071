package com.zalrorex.liveboard.widget

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.getDisplayHeight
import com.zalrorex.liveboard.util.getDisplayWidth

/**
 * Base of the views that edit one action over the board. The action lives in board space and is
 * drawn through the board's drawMatrix; touches come back through invertMatrix.
 */
open class DraggableView : FrameLayout {

    enum class TouchType { DRAG, SCALE, NONE }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    protected var drawMatrix = Matrix()
    protected var invertMatrix = Matrix()
    protected val invertMatrixValues = FloatArray(9)
    protected val drawMatrixValues = FloatArray(9)

    /**
     * The board's edges hidden under its toolbars, and the display size; set by
     * calculateBoardOffsets.
     */
    protected var boardOffset = BoardOffsets(0f, 0f, 0f, 0f, 0f, 0f)

    /**
     * The board's own matrices, shared, so later changes of the board show here once
     * onMatrixChanged runs.
     */
    fun setMatrices(drawMatrix: Matrix, invertMatrix: Matrix) {
        this.drawMatrix = drawMatrix
        this.invertMatrix = invertMatrix
        onMatrixChanged()
    }

    open fun onMatrixChanged() {
        invertMatrix.getValues(invertMatrixValues)
        drawMatrix.getValues(drawMatrixValues)
    }

    /**
     * Tablets keep the whole display. Phones lose the board toolbar's height at the top, and at the
     * right in landscape or the bottom in portrait, where the tools sit.
     */
    protected fun calculateBoardOffsets() {
        val displayWidth = getDisplayWidth(context).toFloat()
        val displayHeight = getDisplayHeight(context).toFloat()
        if (resources.getBoolean(R.bool.isTablet)) {
            boardOffset = BoardOffsets(0f, 0f, 0f, 0f, displayWidth, displayHeight)
            return
        }
        val toolbarOffset = getDimenValue(context, R.dimen.board_toolbar_with_margin_as_offset).toFloat()
        boardOffset = if (resources.getBoolean(R.bool.is_landscape)) {
            BoardOffsets(0f, toolbarOffset, toolbarOffset, 0f, displayWidth, displayHeight)
        } else {
            BoardOffsets(0f, toolbarOffset, 0f, toolbarOffset, displayWidth, displayHeight)
        }
    }
}
