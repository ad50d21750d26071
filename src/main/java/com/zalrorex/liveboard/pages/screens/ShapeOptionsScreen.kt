/*
 * Shows the shape options panel of the board: a row of shape icons, a fill switch, an auto-apply
 * switch, a stroke width slider and a colour list. Shape icons come from six built-in templates
 * plus any path data templates stored in preferences, and the nested adapter turns them into child
 * views of one container. User actions are reported through Listener, while the setter methods and
 * the update helpers pull the current fill style, width and colour back out of GeneralPreferences.
 * onAddView must run before the other public methods have any visible effect, and onRemoveView
 * drops the view references so that later updates become no-ops.
 */
package com.zalrorex.liveboard.pages.screens

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ArrowTool
import com.zalrorex.liveboard.actions.CircleTool
import com.zalrorex.liveboard.actions.LineTool
import com.zalrorex.liveboard.actions.OvalTool
import com.zalrorex.liveboard.actions.PathDataTemplate
import com.zalrorex.liveboard.actions.PathDataTool
import com.zalrorex.liveboard.actions.RectangleTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TriangleTool
import com.zalrorex.liveboard.adapter.data.ShapeTemplate
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.pages.BoardActivity
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.persistence.data.PathDataMeta
import com.zalrorex.liveboard.util.SerializationUtilK
import com.zalrorex.liveboard.widget.PathDataView
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

/**
 * The screen keeps its own copy of the selected tool so that the fill switch can be enabled or
 * disabled whenever the selection changes, whether from a tap or from setSelectedShape.
 */
class ShapeOptionsScreen : BoardScreen() {

    private var shapeOptionsLayout: View? = null
    /**
     * Pixel size of one shape icon, and also the height of the collapsed shape list. It is 0 until
     * onAddView computes it.
     */
    private var itemSize = 0

    private var fillSwitcher: SwitchCompat? = null
    private var applySwitcher: SwitchCompat? = null
    private var sizeText: TextView? = null
    private var sizeSelector: SeekBar? = null
    private var colorsList: RecyclerView? = null
    private var shapesList: ViewGroup? = null
    private var shapesLabel: View? = null
    private var shapesAdapter: ShapesAdapter? = null
    private var colorsAdapter: ColorAdapter? = null

    private var selectedTool: ShapeTool<*>? = null

    /**
     * The value can be set before the view exists. onAddView applies the stored value when it
     * inflates the layout, and the setter only touches the layout once it is present.
     */
    var isVisible = false
        set(value) {
            field = value
            shapeOptionsLayout?.let {
                it.visibility = if (field) View.VISIBLE else View.GONE
            }
        }

    /**
     * The initial true is overridden right away, because initShapeList ends by collapsing the
     * list.
     */
    private var listExpanded = true

    var listener: Listener? = null

    override fun onAddView(activity: BoardActivity) {
        // The panel is inflated without attaching, so that layout params can be set first. It is
        // then added to the shared collapsible options container.
        val optionsLayout = activity.findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        shapeOptionsLayout = LayoutInflater.from(activity).inflate(R.layout.screen_shape_options, optionsLayout, false).apply {
            visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the panel is fixed at 314dp wide instead of matching the parent width.
            params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 314f, activity.resources.displayMetrics).toInt()
        }
        // itemSize has to be known before initShapeList, because the adapter sizes each icon with
        // it and collapseList uses it as the collapsed height.
        itemSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, activity.resources.displayMetrics).toInt()
        shapeOptionsLayout!!.layoutParams = params
        optionsLayout.addView(shapeOptionsLayout)

        // bindViews must come first, since every init step dereferences the bound views with !!.
        // The three update calls then sync the controls with the saved preferences.
        bindViews(shapeOptionsLayout!!)
        initShapeList(activity)
        initSizeSelector()
        initColorList(activity)
        initListeners(activity)
        updateShapeFillButton()
        updateStrokeSize()
        updateSelectedColor()
    }

    /**
     * The adapters stay alive here, but the setters guarded by ?. find null views and skip their
     * UI work.
     */
    override fun onRemoveView() {
        shapeOptionsLayout = null
        fillSwitcher = null
        applySwitcher = null
        sizeText = null
        sizeSelector = null
        colorsList = null
        shapesList = null
        shapesLabel = null
    }

    /**
     * Moves the highlight to match a tool chosen somewhere else. This goes through
     * setSelectedPosition, so the adapter listener is not called back. It does nothing before
     * onAddView, when the adapter is still null.
     */
    fun setSelectedShape(shapeTool: ShapeTool<*>) {
        if (shapesAdapter == null) {
            return
        }
        selectedTool = shapeTool
        // The fixed positions 0 to 5 match the order in which addStaticTemplates adds the built-in
        // shapes.
        when (shapeTool) {
            is LineTool -> shapesAdapter!!.setSelectedPosition(0)
            is ArrowTool -> shapesAdapter!!.setSelectedPosition(1)
            is OvalTool -> shapesAdapter!!.setSelectedPosition(2)
            is CircleTool -> shapesAdapter!!.setSelectedPosition(3)
            is RectangleTool -> shapesAdapter!!.setSelectedPosition(4)
            is TriangleTool -> shapesAdapter!!.setSelectedPosition(5)
            is PathDataTool -> {
                // For a path data tool, the template's path string is preferred and the drawing
                // action's path string is the fallback. If both are null, the method returns early
                // and skips the control refresh below.
                val shapeDrawingAction = shapeTool.action
                val pathDataTemplate = shapeTool.template
                var pathData: String? = null
                if (pathDataTemplate != null) {
                    pathData = pathDataTemplate.pathData
                }
                if (pathData == null) {
                    pathData = shapeDrawingAction?.pathData
                }
                if (pathData == null) {
                    return
                }
                // Entries are matched by comparing path strings exactly. If several entries share
                // a string, the last one stays selected. If none matches, the highlight does not
                // move.
                for (i in 4 until shapesAdapter!!.list.size) {
                    if (pathData == shapesAdapter!!.list[i].pathDataTemplate.pathData) {
                        shapesAdapter!!.setSelectedPosition(i)
                    }
                }
            }
        }
        // These refreshes run after the selectedTool update above, because updateShapeFillButton
        // decides whether the fill switch is enabled from that field.
        updateShapeFillButton()
        updateStrokeSize()
        updateSelectedColor()
    }

    /**
     * Rebuilds the whole list from the built-in shapes plus the given templates, so templates from
     * an earlier call are replaced, not appended.
     */
    fun applyPathDataTemplates(pathData: PathDataMeta) {
        val list = ArrayList<ShapeTemplate>()
        addStaticTemplates(list)
        for (template in pathData.pathDataTemplates) {
            // Type 6 marks a user path template. onShapeSelected maps it to a PathDataTool, and
            // the adapter always draws it as a stroke.
            list.add(ShapeTemplate(6, template))
        }
        shapesAdapter?.setList(list)
    }

    fun setColor(color: Int) {
        colorsAdapter?.setColorPickerColor(color)
    }

    private fun bindViews(parent: View) {
        fillSwitcher = parent.findViewById(R.id.fillShapeSwitcher)
        applySwitcher = parent.findViewById(R.id.autoApplySwitcher)
        sizeText = parent.findViewById(R.id.lineWidthLabel)
        sizeSelector = parent.findViewById(R.id.sizeSelector)
        colorsList = parent.findViewById(R.id.colorsList)
        shapesList = parent.findViewById(R.id.shapesLayout)
        shapesLabel = parent.findViewById(R.id.shapesLabel)
    }

    private fun initShapeList(context: Context) {
        shapesAdapter = ShapesAdapter(shapesList!!, itemSize)
        shapesAdapter!!.listener = object : ShapesAdapter.Listener {
            override fun onShapeSelected(template: ShapeTemplate) {
                // Maps each template type code to a new tool instance. Any code outside 0 to 6
                // throws.
                val shapeTool = when (template.type) {
                    0 -> LineTool()
                    1 -> ArrowTool()
                    2 -> OvalTool()
                    3 -> CircleTool()
                    4 -> RectangleTool()
                    5 -> TriangleTool()
                    6 -> PathDataTool(
                        template = template.pathDataTemplate
                    )
                    else -> throw IllegalArgumentException("Not supported type: " + template.type)
                }
                selectedTool = shapeTool
                // Line, arrow and path data tools cannot be filled, so the fill switch is disabled
                // for them. The same rule is applied in updateShapeFillButton.
                fillSwitcher?.let {
                    it.isEnabled =
                        selectedTool !is PathDataTool && selectedTool !is LineTool && selectedTool !is ArrowTool
                }
                listener?.onShapeSelected(shapeTool)
            }
        }

        val shapes = ArrayList<ShapeTemplate>()
        addStaticTemplates(shapes)

        // Stored templates are optional. A missing preference or JSON that does not convert leaves
        // only the six built-in shapes.
        GeneralPreferences.PATH_DATA_TEMPLATES.get(context)?.let { json ->
            SerializationUtilK.convertToObject(json, PathDataMeta::class.java)?.let { pathData ->
                for (template in pathData.pathDataTemplates) {
                    shapes.add(ShapeTemplate(6, template))
                }
            }
        }

        shapesAdapter!!.setList(shapes)
        // The list starts collapsed to a single row of icon height.
        collapseList()
    }

    private fun initSizeSelector() {
        // The range 0 to 18 maps to line widths 2 to 20. For example, progress 0 means width 2 and
        // progress 18 means width 20.
        sizeSelector!!.max = 18
        sizeSelector!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes are ignored, such as the one in updateStrokeSize,
                // so only drags by the user update the label and notify the listener.
                if (!fromUser) {
                    return
                }
                // Progress is offset by the minimum line width of 2
                val progressValue = progress + 2
                // The label is the width followed by the measure unit string, for example progress
                // 6 gives 8 plus that string.
                val widthText = progressValue.toString() + seekBar.resources.getString(R.string.toolbar_measure_type)
                sizeText?.text = widthText
                listener?.onLineSizeChanged(progressValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun initColorList(context: Context) {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        colorsList!!.layoutManager = layoutManager
        val colors = context.resources.getIntArray(R.array.marker_color_group)
        // The true argument and the showColorPicker callback let the colour list open a full
        // picker seeded with the saved shape colour.
        colorsAdapter = ColorAdapter(context, colors, true, object : ColorAdapter.OnColorSelectListener {

            override fun onColorSelect(color: Int) {
                listener?.onColorPicked(color)
            }

            override fun showColorPicker() {
                // Nothing happens when the screen has no attached activity.
                boardActivity?.let { activity ->
                    val color = GeneralPreferences.SHAPE_COLOR.get(activity)
                    ColorPickerDialog.newInstance(
                        2,
                        color).show(activity.supportFragmentManager, ColorPickerDialog::class.simpleName)
                }
            }
        })

        colorsList!!.adapter = colorsAdapter
    }

    private fun initListeners(context: Context) {
        // Only changes made by a press are forwarded. The programmatic isChecked assignment in
        // updateShapeFillButton also reaches this listener, but it is filtered out here.
        fillSwitcher!!.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                // The width slider is disabled while fill is on.
                sizeSelector?.let { it.isEnabled = !isChecked }
                listener?.onFillCheckChanged(isChecked)
                // Keeps the icon previews in step, so fillable shapes are drawn filled or outlined
                // to match.
                shapesAdapter?.shapeFillEnabled = isChecked
            }
        }

        // The saved state is set before the listener is attached, so restoring it does not report
        // a change.
        applySwitcher!!.isChecked = GeneralPreferences.SHAPE_AUTO_APPLY_ENABLED.get(context)

        applySwitcher!!.setOnCheckedChangeListener { _, isChecked ->
            listener?.onApplyCheckChanged(isChecked)
        }

        // Toggles between one icon row and the full list. The label's selected state mirrors
        // whether the list is expanded.
        shapesLabel!!.setOnClickListener {
            if (listExpanded) {
                collapseList()
            } else {
                expandList()
            }
            shapesLabel!!.isSelected = listExpanded
        }
    }

    private fun expandList() {
        listExpanded = true
        shapesList?.let {
            it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            it.requestLayout()
        }
    }

    private fun collapseList() {
        listExpanded = false
        shapesList?.let {
            it.layoutParams.height = itemSize
            it.requestLayout()
        }
    }

    /**
     * Adds the built-in shapes in type order 0 to 5, so that each list index equals its type code.
     * setSelectedShape relies on this.
     */
    private fun addStaticTemplates(shapes: MutableList<ShapeTemplate>) {
        shapes.add(
            ShapeTemplate(
                0,
                PathDataTemplate("M2,22L22,2", 24f, 24f)
            )
        )
        shapes.add(
            ShapeTemplate(
                1,
                PathDataTemplate("M20,3h-3.6v-1.4h6v6h-1.4v-3.6l-18,18l-1,-1z", 24f, 24f)
            )
        )
        shapes.add(
            ShapeTemplate(
                2,
                PathDataTemplate("M1,12a11,8 0,1 0,22 0a11,8 0,1 0,-22 0z", 24f, 24f)
            )
        )
        shapes.add(
            ShapeTemplate(
                3,
                PathDataTemplate("M12,12m-11,0a11,11 0,1 1,22 0a11,11 0,1 1,-22 0", 24f, 24f)
            )
        )
        shapes.add(
            ShapeTemplate(
                4,
                PathDataTemplate("M1,5h22v16h-22z", 24f, 24f)
            )
        )
        shapes.add(
            ShapeTemplate(
                5,
                PathDataTemplate("M1,20L12,1L23,20z", 24f, 24f)
            )
        )
    }

    private fun updateShapeFillButton() {
        fillSwitcher?.let { fillSwitcher ->
            val selectedFillStyle = (GeneralPreferences.SHAPE_STROKE_STYLE_INDEX.get(fillSwitcher.context) == Paint.Style.FILL.ordinal)
            fillSwitcher.isChecked = selectedFillStyle
            // Fill is allowed only for oval, circle, rectangle, triangle, or when no tool has been
            // chosen yet.
            fillSwitcher.isEnabled = selectedTool !is PathDataTool && selectedTool !is LineTool && selectedTool !is ArrowTool
            sizeSelector?.let {
                // The slider stays usable when the fill switch is disabled, even if the saved
                // style is fill. For example, a line tool with a saved fill style keeps the slider
                // enabled.
                it.isEnabled = !(fillSwitcher.isEnabled && fillSwitcher.isChecked)
            }
            shapesAdapter?.shapeFillEnabled = selectedFillStyle
        }
    }

    private fun updateStrokeSize() {
        val sizeSelector = sizeSelector ?: return
        val selectedStrokeSize = GeneralPreferences.SHAPE_WIDTH.get(sizeSelector.context)
        val label = selectedStrokeSize.toString() + sizeSelector.resources.getString(R.string.toolbar_measure_type)
        sizeText?.text = label
        // The stored width is turned back into slider progress by removing the offset of 2, so a
        // saved width of 10 gives progress 8.
        sizeSelector.progress = selectedStrokeSize - 2
    }

    private fun updateSelectedColor() {
        boardActivity?.let { activity ->
            val color = GeneralPreferences.SHAPE_COLOR.get(activity)
            colorsAdapter?.updateSelectedColor(color)
        }
    }

    /**
     * Works like a small adapter over a plain ViewGroup, with no recycling. Child i always shows
     * shapeTemplates[i], and click positions are found by searching the children.
     */
    private class ShapesAdapter(private val parent: ViewGroup, private val itemSize: Int) {

        private var shapeTemplates: List<ShapeTemplate> = ArrayList()
        private val itemPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, parent.resources.displayMetrics).toInt()
        /**
         * -1 means no item is highlighted. updateViewAt ignores out-of-range positions such as
         * this one.
         */
        private var selectedShapePosition = -1
        private val selectedColor = parent.resources.getColor(R.color.colorAccent)
        private val passiveColor = parent.resources.getColor(R.color.toolbar_icon_color)

        var listener: Listener? = null

        val list: List<ShapeTemplate>
            get() = shapeTemplates

        /**
         * Only the paint style of existing children is changed here. The equality check avoids
         * restyling every child when nothing changed.
         */
        var shapeFillEnabled: Boolean = false
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                for (i in 0 until parent.childCount) {
                    val itemView = parent.getChildAt(i) as PathDataView
                    // Type 0 and type 6 are always outlined and type 1 is always filled. Every
                    // other type follows the fill flag. onBindView applies the same rule.
                    when (shapeTemplates[i].type) {
                        0 -> itemView.paintStyle = Paint.Style.STROKE
                        1 -> itemView.paintStyle = Paint.Style.FILL
                        6 -> itemView.paintStyle = Paint.Style.STROKE
                        else -> {
                            itemView.paintStyle = if (shapeFillEnabled) Paint.Style.FILL else Paint.Style.STROKE
                        }
                    }
                }
            }

        /**
         * Existing child views are rebound in place and extra ones are created or removed. For
         * example, with 8 children and a new list of 7, indices 0 to 6 are rebound and 1 view is
         * removed from index 7.
         */
        fun setList(list: List<ShapeTemplate>) {
            shapeTemplates = list
            for (i in list.indices) {
                if (i < parent.childCount) {
                    updateViewAt(i)
                } else {
                    val itemView = onCreateView()
                    onBindView(i, itemView)

                    parent.addView(itemView)
                }
            }

            // The stored selected position is not cleared when the list shrinks, so it can point
            // past the end of the list.
            if (list.size < parent.childCount) {
                parent.removeViews(list.size, parent.childCount - list.size)
            }
        }

        /**
         * Used for selections made from code. It skips the case where the position is already
         * selected and does not notify the listener.
         */
        fun setSelectedPosition(position: Int) {
            if (position == selectedShapePosition) {
                return
            }
            val prevPosition = selectedShapePosition
            selectedShapePosition = position
            updateViewAt(prevPosition)
            updateViewAt(selectedShapePosition)
        }

        /**
         * Used for taps. Unlike setSelectedPosition, it always notifies the listener, even when
         * the same icon is tapped again.
         */
        private fun selectedPosition(position: Int) {
            val prevPosition = selectedShapePosition
            selectedShapePosition = position
            updateViewAt(prevPosition)
            updateViewAt(selectedShapePosition)
            listener?.onShapeSelected(shapeTemplates[position])
        }

        private fun findItemViewPosition(itemView: View): Int {
            for (i in 0 until parent.childCount) {
                if (itemView == parent.getChildAt(i)) {
                    return i
                }
            }
            return -1
        }

        private fun updateViewAt(position: Int) {
            if (position < 0 || position >= parent.childCount) {
                return
            }
            val itemView = parent.getChildAt(position) as PathDataView
            onBindView(position, itemView)
        }

        private fun onCreateView(): PathDataView {
            val view = PathDataView(parent.context, null, R.style.BoardActivityButtonStyle)
            view.layoutParams = ViewGroup.LayoutParams(itemSize, itemSize)
            view.setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
            // The position is looked up when the click happens, so reordering or removing children
            // never leaves a stale captured index.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val pos = findItemViewPosition(v)
                    if (pos < 0) {
                        return
                    }
                    selectedPosition(pos)
                }
            })

            return view
        }

        /**
         * Draws the icon from its template. It is highlighted with the accent colour only when its
         * position is the selected one.
         */
        private fun onBindView(position: Int, itemView: PathDataView) {
            val shapeTemplate = shapeTemplates[position]
            itemView.setPathData(
                shapeTemplate.pathDataTemplate.pathData,
                shapeTemplate.pathDataTemplate.width,
                shapeTemplate.pathDataTemplate.height
            )
            itemView.setColor(if (position == selectedShapePosition) selectedColor else passiveColor)
            when (shapeTemplate.type) {
                0 -> itemView.paintStyle = Paint.Style.STROKE
                1 -> itemView.paintStyle = Paint.Style.FILL
                6 -> itemView.paintStyle = Paint.Style.STROKE
                else -> {
                    itemView.paintStyle = if (shapeFillEnabled) Paint.Style.FILL else Paint.Style.STROKE
                }
            }
        }

        interface Listener {

            fun onShapeSelected(template: ShapeTemplate)
        }
    }

    /**
     * Implemented by the board to receive every user choice made on this screen. Each callback
     * runs only for user-driven changes, never for the restore done by the update methods.
     */
    interface Listener {

        fun onShapeSelected(shapeTool: ShapeTool<*>)

        fun onFillCheckChanged(isChecked: Boolean)

        fun onApplyCheckChanged(isChecked: Boolean)

        fun onLineSizeChanged(size: Int)

        fun onColorPicked(color: Int)
    }
}
