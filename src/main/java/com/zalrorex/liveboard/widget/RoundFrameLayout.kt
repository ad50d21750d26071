/*
 * Clips a frame layout and its children to a rounded rectangle and can stroke a border along the
 * inner edge. A size change rebuilds the border rectangle and the clip path, and setCornerRadius
 * rebuilds the path and the outline provider. Both draw and dispatchDraw run inside round, so the
 * background and the children share the same clip and border. On Lollipop and later the outline
 * provider gives shadows the same radius.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zalrorex.liveboard.R

class RoundFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val boarderPaint: Paint
    private var cornerRadius = 0f
    private val showBoarder: Boolean

    private val path: Path
    /**
     * The rects start empty, so the clip path stays empty until onSizeChanged sets the real size.
     */
    private var outerRect: RectF
    private var boarderRect: RectF

    init {
        path = Path()
        outerRect = RectF(0f, 0f, 0f, 0f)
        boarderRect = RectF(0f, 0f, 0f, 0f)
        boarderPaint = Paint()

        /* Attributes */
        val att = context.obtainStyledAttributes(attrs, R.styleable.RoundFrameLayout,0,0)
        // The indices are positions in the R.styleable.RoundFrameLayout array; a missing radius or
        // stroke width falls back to 0.
        cornerRadius = att.getDimension(2,0f)
        showBoarder = att.getBoolean(3,false)
        boarderPaint.color = att.getColor(0, Color.BLACK)
        boarderPaint.strokeWidth = att.getDimension(1,0f)
        att.recycle()

        boarderPaint.style = Paint.Style.STROKE
        boarderPaint.isAntiAlias = true

        updateOutlineProvider()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateSize(w, h)
    }

    override fun draw(canvas: Canvas) {
        round(canvas) { super.draw(canvas) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        round(canvas) { super.dispatchDraw(canvas) }
    }

    fun setCornerRadius(cr: Float){
        cornerRadius = cr
        resetPath()
        updateOutlineProvider()
        invalidate()
    }

    private inline fun round(canvas: Canvas, function: (Canvas) -> Unit){
        // Saving first lets restoreToCount drop the clip afterwards, so it does not leak into
        // later drawing on this canvas.
        val count = canvas.save()
        canvas.clipPath(path)
        function.invoke(canvas)
        if (showBoarder)
            // The radius shrinks by half the stroke to match the inset rect; for example, radius
            // 12 and stroke 4 draw at radius 10 on a rect inset by 2.
            canvas.drawRoundRect(boarderRect, cornerRadius - boarderPaint.strokeWidth/2, cornerRadius - boarderPaint.strokeWidth/2, boarderPaint)
        canvas.restoreToCount(count)
    }

    private fun updateOutlineProvider(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = RoundOutlineProvider(cornerRadius)
        }
    }

    private fun updateSize(w: Int, h: Int){
        outerRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // The stroke is centred on the rect edge, so insetting by half its width keeps the whole
        // stroke inside the view.
        boarderRect = RectF(boarderPaint.strokeWidth/2, boarderPaint.strokeWidth/2, w.toFloat() - boarderPaint.strokeWidth/2, h.toFloat() - boarderPaint.strokeWidth/2)
        resetPath()
    }

    private fun resetPath(){
        path.reset()
        // The eight values are x and y radii for each of the four corners, all equal here.
        path.addRoundRect(outerRect, floatArrayOf(
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius
        ), Path.Direction.CW)
        path.close()
    }


}
