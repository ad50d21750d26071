/*
 * Provides a ConstraintLayout toolbar that binds eight tool buttons once inflation finishes,
 * forwards each click to a Listener and keeps at most one button marked selected. The insert image
 * click only forwards and never changes selection. setSelectedTool is the outside path into the
 * toolbar: it clears every selection flag and marks the button for the given tool. For free-line
 * and shape tools it also stores the tool and redraws that button's icon and paint style.
 * selectedShapeTool reads the stored shape tool back and hands out a fresh instance when the
 * stored one already holds an action. Views are looked up in onFinishInflate, so every other
 * method needs inflation to have finished first.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ArrowTool
import com.zalrorex.liveboard.actions.CircleTool
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.EraseTool
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.ImageTool
import com.zalrorex.liveboard.actions.LineTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.OvalTool
import com.zalrorex.liveboard.actions.PathDataTemplate
import com.zalrorex.liveboard.actions.PathDataTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.RecognizableTool
import com.zalrorex.liveboard.actions.RectangleTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.actions.TriangleTool
import com.zalrorex.liveboard.persistence.GeneralPreferences

import kotlin.NoWhenBranchMatchedException

class DrawingToolbar : ConstraintLayout {

    /**
     * Each callback fires before the toolbar updates its own selection. If a handler calls
     * setSelectedTool, the click handler then finds its button already selected and leaves it
     * alone.
     */
    interface Listener {
        fun onSelectActionClick()
        fun onPointerClick()
        fun onFreeLineChooserClick()
        fun onShapeChooserClick()
        fun onEraserClick()
        fun onTextClick()
        fun onFormulaClick()
        fun onInsertImageClick()
    }

    /**
     * Starts as MarkerTool and changes only when setSelectedTool receives a FreeLineTool.
     */
    private var freeLineTool: FreeLineTool = MarkerTool
    /**
     * Stays null until setSelectedTool receives a ShapeTool. While it is null, a shape button
     * click never marks the button selected.
     */
    private var shapeTool: ShapeTool<*>? = null

    val selectedFreeLineTool: FreeLineTool get() = freeLineTool

    // A tool that already carries an action is copied into a fresh tool of the same kind
    val selectedShapeTool: ShapeTool<*>? get() = this.shapeTool?.let {
        // The stored instance is returned as is only when it has no action. Otherwise a new
        // instance of the same class is built, and any ShapeTool class not listed here throws.
        when (val action = it.action) {
            null -> it
            else -> when {
                it is LineTool -> LineTool()
                it is OvalTool -> OvalTool()
                it is CircleTool -> CircleTool()
                it is RectangleTool -> RectangleTool()
                it is TriangleTool -> TriangleTool()
                it is ArrowTool -> ArrowTool()
                // A PathDataTool's template is reused when present. Without one, a template is
                // rebuilt from the action's pathData, pathWidth and pathHeight. If that pathData
                // is null as well, the getter returns null.
                it is PathDataTool -> (it as PathDataTool).template?.let { PathDataTool(pathDataTemplate = it) }
                    ?: (action as DrawingActionPathShape).run {
                        pathData?.let {
                            PathDataTool(
                                pathDataTemplate = PathDataTemplate(it, pathWidth, pathHeight)
                            )
                        }
                    }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Clicks still update button selection while this is null; only the notification is skipped.
     */
    var listener: Listener? = null

    /**
     * Assigned in bindViews. Reading any of these views before onFinishInflate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var freeLineButton: FreeLineChooserButton
        private set
    lateinit var shapeButton: PathDataView
        private set
    lateinit var eraseButton: ImageView
        private set
    lateinit var textButton: ImageView
        private set
    lateinit var formulaButton: ImageView
        private set
    lateinit var insertImageButton: ImageView
        private set

    private lateinit var selectActionButton: ImageView
    private lateinit var pointerButton: ImageView

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * bindViews must run before initListeners and the icon setup, because both touch the lateinit
     * views. The default shape icon is drawn in a 24 by 24 viewport.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        bindViews()
        initListeners()

        shapeButton.setPathData(
            "M10.161,15.531h1.758l4.269,-7.588L16.188,5.44L6.098,5.44v4.615a4.626,4.626 0,0 1,4.063 5.475zM9.621,16.973A4.623,4.623 0,0 1,1 14.654a4.628,4.628 0,0 1,3.657 -4.52L4.657,5.44C4.657,4.65 5.305,4 6.098,4h10.09c0.793,0 1.441,0.649 1.441,1.441v3.135l5.588,9.933L10.244,18.509l0.864,-1.536L9.62,16.973zM16.821,10.022c-0.065,0.006 -0.13,0.015 -0.195,0.025l-3.953,7.02h8.108l-3.96,-7.045zM5.623,17.735a3.08,3.08 0,0 0,3.08 -3.081,3.08 3.08,0 1,0 -3.081,3.081z",
            24F,
            24F
        )

        // The formula button stays GONE until setFormulaToolVisible(true) is called.
        setFormulaToolVisible(false)
    }

    /**
     * Each findViewById result takes its type from the property it is assigned to.
     */
    private fun bindViews() {
        selectActionButton = findViewById(R.id.selectorButton)
        pointerButton = findViewById(R.id.pointerButton)
        freeLineButton = findViewById(R.id.freeLineButton)
        shapeButton = findViewById(R.id.shapeButton)
        eraseButton = findViewById(R.id.eraseButton)
        textButton = findViewById(R.id.textButton)
        formulaButton = findViewById(R.id.formulaButton)
        insertImageButton = findViewById(R.id.insertImageButton)
    }

    /**
     * Every handler below notifies the listener first. If its button is not yet selected, it
     * clears all buttons and selects itself; clicking an already selected button only notifies.
     */
    private fun initListeners() {

        selectActionButton.setOnClickListener {
            listener?.onSelectActionClick()
            if (selectActionButton.isSelected.not()) {
                resetButtonsState()
                selectActionButton.isSelected = true
            }
        }

        pointerButton.setOnClickListener {
            listener?.onPointerClick()
            if (pointerButton.isSelected.not()) {
                resetButtonsState()
                pointerButton.isSelected = true
            }
        }

        freeLineButton.setOnClickListener {
            listener?.onFreeLineChooserClick()
            if (freeLineButton.isSelected.not()) {
                resetButtonsState()
                freeLineButton.isSelected = true
            }
        }

        shapeButton.setOnClickListener {
            listener?.onShapeChooserClick()
            // Before any shape tool has been set, a click still reaches onShapeChooserClick but
            // leaves every button's selection untouched.
            if (shapeButton.isSelected.not() && shapeTool != null) {
                resetButtonsState()
                shapeButton.isSelected = true
            }
        }

        eraseButton.setOnClickListener {
            listener?.onEraserClick()
            if (eraseButton.isSelected.not()) {
                resetButtonsState()
                eraseButton.isSelected = true
            }
        }

        textButton.setOnClickListener {
            listener?.onTextClick()
            if (textButton.isSelected.not()) {
                resetButtonsState()
                textButton.isSelected = true
            }
        }

        formulaButton.setOnClickListener {
            listener?.onFormulaClick()
            if (formulaButton.isSelected.not()) {
                resetButtonsState()
                formulaButton.isSelected = true
            }
        }

        // No selection change happens here. Only setSelectedTool with an ImageTool marks this
        // button.
        insertImageButton.setOnClickListener {
            listener?.onInsertImageClick()
        }
    }

    /**
     * Clears insertImageButton too, even though only setSelectedTool ever selects it.
     */
    private fun resetButtonsState() {
        selectActionButton.isSelected = false
        pointerButton.isSelected = false
        freeLineButton.isSelected = false
        shapeButton.isSelected = false
        eraseButton.isSelected = false
        textButton.isSelected = false
        formulaButton.isSelected = false
        insertImageButton.isSelected = false
    }

    fun setFormulaToolVisible(visible: Boolean) {
        formulaButton.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * SelectTool, PointerTool and EraseTool are matched by equality and the rest by type. A null
     * tool, or one that matches no branch, leaves every button unselected.
     */
    fun setSelectedTool(tool: Tool?) {
        resetButtonsState()
        when {
            tool == SelectTool -> selectActionButton.isSelected = true
            tool == PointerTool -> pointerButton.isSelected = true
            tool is FreeLineTool -> {
                freeLineButton.isSelected = true
                changeFreeLineToolType(tool)
            }
            tool is ShapeTool<*> -> {
                shapeButton.isSelected = true
                changeShapeToolType(tool)
            }
            tool == EraseTool -> eraseButton.isSelected = true
            tool is TextTool -> textButton.isSelected = true
            tool is FormulaTool -> formulaButton.isSelected = true
            tool is ImageTool -> insertImageButton.isSelected = true
        }
    }

    /**
     * Does nothing when no shape tool is stored. A stored LineTool keeps the STROKE style that
     * changeShapeToolType gave it.
     */
    fun changeShapesPaintStyle(paintStyle: Paint.Style) {
        shapeTool?.let {
            if (it is LineTool) return
            shapeButton.setPaintStyle(paintStyle)
        }
    }

    fun setButtonsEnabled(enabled: Boolean) {
        selectActionButton.isEnabled = enabled
        pointerButton.isEnabled = enabled
        freeLineButton.isEnabled = enabled
        shapeButton.isEnabled = enabled
        eraseButton.isEnabled = enabled
        textButton.isEnabled = enabled
        formulaButton.isEnabled = enabled
        insertImageButton.isEnabled = enabled
    }

    /**
     * Only RecognizableTool, MarkerTool and HighlighterTool change the button's look. Any other
     * FreeLineTool is stored, but the button is left as it was.
     */
    private fun changeFreeLineToolType(tool: FreeLineTool) {
        freeLineTool = tool

        if (freeLineTool == RecognizableTool) {
            freeLineButton.setShapeMarkerSelected(true)
        } else if (freeLineTool == MarkerTool) {
            freeLineButton.setMarkerSelected(true)
        } else if (freeLineTool == HighlighterTool) {
            freeLineButton.setHighlighterSelected(true)
        }
    }

    private fun changeShapeToolType(tool: ShapeTool<*>) {
        shapeTool = tool
        shapeTool?.let {
            // Takes the style from the paint of an existing action. Without an action, the stored
            // preference index is compared with FILL.ordinal, and any other value gives STROKE.
            val shapeStyle: Paint.Style = it.action?.let {
                it.paint.style
            } ?: run {
                if (GeneralPreferences.SHAPE_STROKE_STYLE_INDEX.get(context) == Paint.Style.FILL.ordinal) {
                    Paint.Style.FILL
                } else {
                    Paint.Style.STROKE
                }
            }
            shapeButton.setPaintStyle(shapeStyle)
        }

        // The icon is set after the computed style, so LineTool forcing STROKE and ArrowTool
        // forcing FILL override it. For example, an ArrowTool with a stroke preference still shows
        // FILL.
        when (tool) {
            is LineTool -> {
                shapeButton.setPathData("M2,22L22,2", 24F, 24F)
                shapeButton.setPaintStyle(Paint.Style.STROKE)
            }
            is OvalTool -> {
                shapeButton.setPathData("M1,12a11,8 0,1 0,22 0a11,8 0,1 0,-22 0z", 24F, 24F)
            }
            is CircleTool -> {
                shapeButton.setPathData(
                    "M12,12m-11,0a11,11 0,1 1,22 0a11,11 0,1 1,-22 0",
                    24F,
                    24F
                )
            }
            is RectangleTool -> {
                shapeButton.setPathData("M1,5h22v16h-22z", 24F, 24F)
            }
            is TriangleTool -> {
                shapeButton.setPathData("M1,20L12,1L23,20z", 24F, 24F)
            }
            is ArrowTool -> {
                shapeButton.setPathData("M20,3h-3.6v-1.4h6v6h-1.4v-3.6l-18,18l-1,-1z", 24F, 24F)
                shapeButton.setPaintStyle(Paint.Style.FILL)
            }
            is PathDataTool -> {
                val pathDataTool = tool as PathDataTool
                // With an action, the icon comes from the action's own path size. A null action
                // pathData, or a missing template when there is no action, leaves the previous
                // icon and style in place.
                when (val action = pathDataTool.action) {
                    null -> {
                        pathDataTool.template?.let {
                            shapeButton.setPathData(it.pathData, it.width, it.height)
                            shapeButton.setPaintStyle(Paint.Style.STROKE)
                        }
                    }
                    else -> action.pathData?.let { pathData ->
                        shapeButton.setPathData(pathData, action.pathWidth, action.pathHeight)
                    }
                }
            }
        }
    }
}
