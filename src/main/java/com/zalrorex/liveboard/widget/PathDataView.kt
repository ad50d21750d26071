/*
 * Draws one vector path, parsed from path-data text with its own viewBox size, over the content of
 * an IconButton. setPathData stores the text and viewBox and calls resetPath, which parses the
 * text and scales it to the padded content area. onSizeChanged repeats that step, and onDraw
 * strokes or fills the cached path with a single Paint. The paint color follows the button's
 * pressed and default state hooks, and an optional tint list from XML is resolved on every
 * drawable state change.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.core.graphics.PathParser
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.PathDataTemplate
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.widget.redesign.button.IconButton

class PathDataView(
    context: Context, attrs: AttributeSet?
) : IconButton(context, attrs) {

    /**
     * Parsed path already scaled to view pixels; stays null until setPathData is called, so onDraw
     * draws nothing before then.
     */
    private var path: Path? = null
    /**
     * Raw path text, kept so resetPath can parse it again after a size change.
     */
    private var pathData: String? = null
    private val pathMatrix = Matrix()
    /**
     * Tint read from XML; when present, every drawable state change sets the paint color from it.
     */
    private var drawableTintList: ColorStateList? = null


    /**
     * Path coordinates run from 0 to these sizes; 24x24 applies until setPathData supplies others.
     */
    private var viewBoxWidth: Float = 24f
    private var viewBoxHeight: Float = 24f

    private var paint: Paint? = null

    // change symbol color on changing the state
    override fun setPressedState(): Context {
        // apply runs the block with the Context as receiver, while view members such as paint and
        // variant stay reachable, and returns the Context.
        return context.apply {
            super.setPressedState()
            when (variant) {
                // Variants 1 and 2 take the scheme's darker color and 0 and 3 take colorT1; any
                // other variant keeps the current paint color.
                1, 2 -> paint?.color = colorScheme.colorDarken
                0, 3 -> paint?.color = getColorFromAttribute(context, R.attr.colorT1)
            }
            invalidate()
        }
    }

    override fun setDefaultState(): Context {
        return context.apply {
            super.setDefaultState()
            when (variant) {
                // Variants 1 to 3 go back to colorT8, which matches the color set in init; variant
                // 0 uses colorT1.
                1, 2, 3 -> paint?.color = getColorFromAttribute(this, R.attr.colorT8)
                0 -> paint?.color = getColorFromAttribute(this, R.attr.colorT1)
            }
        }
    }

    init {
        // read visual attrs, such as color here
        val table = context.theme.obtainStyledAttributes(
            attrs,
            com.zalrorex.liveboard.R.styleable.PathDataView,
            0, 0
        )

        // index 0 holds the drawable tint
        if (table.hasValue(0)) {
            drawableTintList = table.getColorStateList(0)
        }
        table.recycle()

        // Default paint is a 2dp anti-aliased stroke in colorT8; setPathData can switch the style,
        // for example to FILL.
        paint = Paint().also {
            it.strokeWidth = dpToPixel(2f, context).toFloat()
            it.isAntiAlias = true
            it.color = com.zalrorex.liveboard.util.getColorFromAttribute(
                context,
                com.zalrorex.liveboard.R.attr.colorT8
            )
            it.style = Paint.Style.STROKE
        }

    }

    /**
     * Path, viewBox and style must change together so resetPath scales the new text by the new
     * viewBox.
     */
    fun setPathData(
        pathData: String,
        viewBoxWidth: Float,
        viewBoxHeight: Float,
        style: Paint.Style = Paint.Style.STROKE
    ) {
        this.pathData = pathData
        this.viewBoxWidth = viewBoxWidth
        this.viewBoxHeight = viewBoxHeight
        paint?.style = style
        resetPath()
        invalidate()
    }

    fun setPathData(data: PathDataTemplate, style: Paint.Style = Paint.Style.STROKE) {
        setPathData(
            pathData = data.pathData,
            viewBoxWidth = data.width,
            viewBoxHeight = data.height,
            style = style,
        )
    }

    /**
     * Returns early when nothing changes, because onCreateDrawableState calls this on every state
     * change and would otherwise invalidate each time.
     */
    fun setColor(color: Int) {
        if (paint?.color == color)
            return

        paint?.color = color
        invalidate()
    }

    /**
     * The scale depends on the view size, so the path is rebuilt whenever the size changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetPath()
    }

    override fun onDraw(canvas: Canvas) {
        // super draws first, so the path appears on top of the button's own content.
        super.onDraw(canvas)

        paint?.let { pt ->
            path?.let {
                canvas.drawPath(it, pt)
            }
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace)

        // change tint on state change listener
        drawableTintList?.let {
            // Black is the fallback when the tint list has no color for the current state set.
            val resolvedColor = it.getColorForState(drawableState, Color.BLACK)
            setColor(resolvedColor)
        }

        return drawableState
    }

    /**
     * The text is parsed again on each call because transform changes the path in place; reusing
     * the old path would apply the scale a second time. Example: a 48x48 view with 12px padding on
     * every side and a 24x24 viewBox gives scale 1 and a 12px shift. The same view with no padding
     * gives scale 2. Before layout, width is 0, so the scale is 0 until onSizeChanged runs.
     * Unequal X and Y ratios stretch the path.
     */
    private fun resetPath() {
        pathData?.let { p ->
            path = PathParser.createPathFromPathData(p)
            pathMatrix.reset()
            val scaleX = (width - paddingStart - paddingEnd) / viewBoxWidth
            val scaleY = (height - paddingTop - paddingBottom) / viewBoxHeight
            pathMatrix.postScale(scaleX, scaleY)
            pathMatrix.postTranslate(paddingStart.toFloat(), paddingTop.toFloat())
            // The path was assigned two lines earlier, so it is non-null here.
            path!!.transform(pathMatrix)
        }

    }

}
