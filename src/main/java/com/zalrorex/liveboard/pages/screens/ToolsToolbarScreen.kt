/*
 * Drives the board's tool toolbar: it binds the toolbar views when the board view is added,
 * forwards each button click to a Listener, and keeps one button shown as pressed for the active
 * tool. The host pushes the current tool in through setActiveTool, which remembers the chosen
 * select/pointer, free-line and shape tools and redraws their icons, so that onAddView can restore
 * them after the views are bound again. Undo/redo enablement and tablet-specific visibility are
 * also updated here. Every view access goes through the nullable binding, so calls made between
 * onRemoveView and the next onAddView do nothing.
 */
package com.zalrorex.liveboard.pages.screens

import android.graphics.Paint
import android.view.View

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ArrowTool
import com.zalrorex.liveboard.actions.CircleTool
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.EraseTool
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.LineTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.RecognizableTool
import com.zalrorex.liveboard.actions.MathTool
import com.zalrorex.liveboard.actions.OvalTool
import com.zalrorex.liveboard.actions.PathDataTemplate
import com.zalrorex.liveboard.actions.PathDataTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.RectangleTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.actions.TriangleTool
import com.zalrorex.liveboard.databinding.LayoutBoardToolsToolbarBinding
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.widget.redesign.Corner
import com.zalrorex.liveboard.widget.redesign.button.IconButton

class ToolsToolbarScreen : BoardScreen() {

    /**
     * Non-null only from onAddView until onRemoveView.
     */
    var binding: LayoutBoardToolsToolbarBinding? = null
        private set

    var listener: Listener? = null

    /**
     * On tablets only the drawingTool group is shown or hidden; on other devices the whole toolbar
     * root is. Setting it before the views are bound just stores the value, and onAddView applies
     * it later.
     */
    var isVisible: Boolean = false
        set(value) {
            field = value
            if (binding?.root?.resources?.getBoolean(R.bool.isTablet) == true) {
                binding?.drawingTool?.visibility = if (value) View.VISIBLE else View.GONE
            } else {
                binding?.root?.visibility = if (value) View.VISIBLE else View.GONE
            }
        }

    /**
     * Updated only by setActiveTool, and only while bound, since that method runs inside
     * binding?.apply.
     */
    var selectorPointerTool: Tool = SelectTool
        private set

    var freeLineTool: FreeLineTool = MarkerTool
        private set

    var mathTool: MathTool<*>? = null
        private set

    /**
     * Stays null until a ShapeTool is passed to setActiveTool; while it is null, the shape button
     * gets the default filled icon and is not pressed.
     */
    private var shapeTool: ShapeTool<*>? = null

    override fun onAddView(fragment: BoardFragment) {
        // Needs the fragment's view to exist, because requireView throws otherwise.
        this@ToolsToolbarScreen.binding = LayoutBoardToolsToolbarBinding.bind(fragment.requireView().findViewById(R.id.toolsToolbar))
        if(binding?.root?.resources?.getBoolean(R.bool.isTablet) == true) {
            binding?.drawingTool?.visibility = if(isVisible) View.VISIBLE else View.GONE
        }else{
            binding?.root?.visibility = if(isVisible) View.VISIBLE else View.GONE
        }
        // Handlers are attached before the listener is told the toolbar is ready, so any state the
        // listener pushes from onToolBarInitialized lands on views that are already wired.
        initListeners()
        listener?.onToolBarInitialized()
        // The free-line and shape icons are redrawn from the remembered tools, because the newly
        // bound views start with their layout defaults.
        updateFreeLineToolIcon(freeLineTool)
        updateShapeToolIcon(shapeTool)
    }

    override fun onRemoveView() {
        this@ToolsToolbarScreen.binding = null
    }

    private fun initListeners() = binding?.apply {
        selectorButton.setOnClickListener {
            listener?.onSelectActionClick()
            resetButtonsState(selectorButton)
            selectorButton.setPressedState()
        }
        // pointerButton is nullable in the binding, so it may be missing from some layout
        // variants; the safe calls make its handler optional.
        pointerButton?.setOnClickListener {
            listener?.onPointerActionClick()
            resetButtonsState(pointerButton)
            pointerButton?.setPressedState()
        }
        freeLineButton.setOnClickListener {
            listener?.onFreeLineChooserClick()
            resetButtonsState(freeLineButton)
            freeLineButton.setPressedState()
        }
        shapeButton.setOnClickListener {
            listener?.onShapeChooserClick()
            // The shape button only stays pressed once a shape tool has been chosen; otherwise it
            // is returned to its default state.
            if(shapeTool != null){
                resetButtonsState(shapeButton)
                shapeButton.setPressedState()
            }else{
                shapeButton.setDefaultState()
            }
        }
        eraseButton.setOnClickListener {
            listener?.onEraserClick()
            resetButtonsState(eraseButton)
            eraseButton.setPressedState()
        }
        textButton.setOnClickListener {
            listener?.onTextClick()
            resetButtonsState(textButton)
            textButton.setPressedState()

        }
        // The button is cleared before the listener runs, and it is pressed again only if mathTool
        // is non-null after the callback.
        mathButton.setOnClickListener {
            mathButton.setDefaultState()
            listener?.onMathClick()
            if(mathTool != null){
                resetButtonsState(mathButton)
                mathButton.setPressedState()
            }
        }
        // This button never stays pressed: it only fires onInsertImageClick.
        fillable.setOnClickListener {
            fillable.setDefaultState()
            listener?.onInsertImageClick()
        }

        undoButtonTool.setOnClickListener { listener?.onUndoClick() }
        redoButtonTool.setOnClickListener { listener?.onRedoClick() }
    }

    // Once the selected shape tool already holds an action, a fresh tool of the same kind is returned
    fun getSelectedShapeTool(): ShapeTool<*>? {
        // The shape tool is returned as is while it has no action. For PathDataTool, a template is
        // reused when there is one; otherwise the old action's path data and size become a new
        // template.
        return shapeTool?.let { shape ->
            val oldAction = shape.action ?: return@let shape
            when (shape) {
                is LineTool -> LineTool()
                is OvalTool -> OvalTool()
                is CircleTool -> CircleTool()
                is RectangleTool -> RectangleTool()
                is TriangleTool -> TriangleTool()
                is ArrowTool -> ArrowTool()
                is PathDataTool -> {
                    when {
                        shape.template != null -> {
                            PathDataTool(template = shape.template)
                        }

                        else -> {
                            val action = oldAction as DrawingActionPathShape
                            if (action.pathData != null) {
                                PathDataTool(
                                    template = PathDataTemplate(
                                        action.pathData!!, action.pathWidth, action.pathHeight
                                    )
                                )
                            } else {
                                // With no template and no path data, null is returned, so the
                                // caller gets no shape tool even though shapeTool is set.
                                null
                            }
                        }
                    }
                }
            }
        }
    }

    fun setFormulaToolVisible(visible: Boolean) = binding?.apply {
        mathButton.visibility = when (visible) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }

    /**
     * Every button is reset first; each branch then presses only its own button. Branches match in
     * order, so the SelectTool and PointerTool equality checks come before the type checks. Other
     * tools, and null, leave all buttons in their default state.
     */
    fun setActiveTool(tool: Tool?) = binding?.apply {
        resetButtonsState()
        when (tool) {
            SelectTool -> tool.let {
                selectorPointerTool = tool
                updateSelectTool(tool)
            }

            PointerTool -> tool.let {
                selectorPointerTool = tool
                updateSelectTool(tool)
            }

            is FreeLineTool -> tool.let {
                freeLineTool = tool
                updateFreeLineToolIcon(freeLineTool)
            }

            is ShapeTool<*> -> tool.let {
                shapeTool = tool
                updateShapeToolIcon(shapeTool)
            }

            is TextTool -> {
                textButton.setPressedState()
            }

            is EraseTool -> {
                eraseButton.setPressedState()
            }

            else -> {}
        }
    }

    /**
     * Returns early when the pointer button is missing or visible. Only a present but hidden
     * pointer button moves the selector's drawable corner to BOTTOM_RIGHT.
     */
    fun updateSelectButtonUi()= binding?.apply {
        if (pointerButton == null || pointerButton?.visibility == View.VISIBLE) {
            return@apply
        } else {
            selectorButton.cornerOfDrawable = Corner.BOTTOM_RIGHT
            selectorButton.invalidate()
        }
    }

    /**
     * With a visible pointer button, the selector always shows the SelectTool icon and whichever
     * button matches the tool is pressed. Otherwise the selector button stands in for both: it
     * takes the icon of the matching entry in SelectPointerOptionsScreen.pointersData and is
     * pressed. If no entry matches, nothing changes.
     */
    fun updateSelectTool(tool: Tool) = binding?.apply {
        if (pointerButton?.visibility == View.VISIBLE) {
            selectorButton.setIconResource(SelectTool.drawableId)
            when (tool) {
                SelectTool -> selectorButton.setPressedState()
                PointerTool -> pointerButton?.setPressedState()
                else -> {}
            }
        } else {
            val pointer = SelectPointerOptionsScreen.pointersData.firstOrNull { it == tool }
            pointer?.let {
                selectorButton.setIconResource(it.drawableId)
                selectorButton.setPressedState()
            }
        }
    }

    /**
     * pointerButton and the undo/redo buttons are not toggled here. setActiveTool then runs again
     * so that pressed states match the live tool.
     */
    fun setButtonsEnabled(enabled: Boolean, activeToolLive: Tool?) = binding?.apply {
        selectorButton.isEnabled = enabled
        freeLineButton.isEnabled = enabled
        shapeButton.isEnabled = enabled
        eraseButton.isEnabled = enabled
        textButton.isEnabled = enabled
        mathButton.isEnabled = enabled
        fillable.isEnabled = enabled
        setActiveTool(activeToolLive)
    }

    private fun updateFreeLineToolIcon(tool: FreeLineTool) = binding?.apply {
        // This when has no else branch, so FreeLineTool must be a closed hierarchy of these three
        // objects; RecognizableTool shares the pencil icon with MarkerTool.
        val iconRes = when (tool) {
            MarkerTool -> R.drawable.ic_pencil
            HighlighterTool -> R.drawable.ic_highlighter
            RecognizableTool -> R.drawable.ic_pencil
        }

        freeLineButton.setPressedState()
        // Pressed state is set before the icon, and this runs for every free-line tool, including
        // on rebind in onAddView.
        freeLineButton.setIconResourceWithState(iconRes)
    }

    private fun updateShapeToolIcon(tool: ShapeTool<*>?) = binding?.apply {
        tool?.let {
            shapeButton.setPressedState()
        }
        // Each known shape type gets a fixed vector path with its own viewport size; the final
        // branch covers null and unknown shapes with a filled generic icon.
        when (tool) {
            is LineTool -> shapeButton.setPathData("M2,22L22,2", 24f, 24f)
            is OvalTool -> shapeButton.setPathData("M1,12a11,8 0,1 0,22 0a11,8 0,1 0,-22 0z",24f,24f)
            is CircleTool -> shapeButton.setPathData("M12,12m-11,0a11,11 0,1 1,22 0a11,11 0,1 1,-22 0",24f,24f)
            is RectangleTool -> shapeButton.setPathData("M1,5h22v16h-22z",24f,24f)
            is TriangleTool -> shapeButton.setPathData("M1,20L12,1L23,20z",24f,24f)
            is ArrowTool -> shapeButton.setPathData("M20,3h-3.6v-1.4h6v6h-1.4v-3.6l-18,18l-1,-1z",20f,20f)
            is PathDataTool -> {
                val t = tool
                val action = t.action
                // Path data from an existing action takes priority over the template; an action
                // without path data leaves the icon unchanged.
                if (action != null) {
                    action.pathData?.let {
                        shapeButton.setPathData(
                            it,
                            action.pathWidth,
                            action.pathHeight
                        )
                    }
                } else {
                    t.template?.let { template ->
                        shapeButton.setPathData(
                            template.pathData,
                            template.width,
                            template.height
                        )
                    }
                }
            }
            else -> shapeButton.setPathData("M11,13.5V21.5H3V13.5H11ZM12,2L17.5,11H6.5L12,2ZM17.5,13C20,13 22,15 22,17.5C22,20 20,22 17.5,22C15,22 13,20 13,17.5C13,15 15,13 17.5,13Z", 24f, 24f, Paint.Style.FILL)
        }
    }

    /**
     * Undo needs the cursor at least two past the locked position, and redo needs it below the
     * action count. For example, cursor 3, locked 1, count 5 enables both buttons; cursor 2,
     * locked 1 disables undo; cursor 5, count 5 disables redo.
     */
    fun updateUndoRedo(actionCursor: Int, lockedPosition: Int, actionsCount: Int) {
        binding?.undoButtonTool?.isEnabled = actionCursor > lockedPosition + 1
        binding?.redoButtonTool?.isEnabled = actionCursor < actionsCount
        binding?.let {
            val isTablet = it.root.context.resources.getBoolean(R.bool.isTablet)
            // Only phones hide the redo button when it cannot be used; tablets keep it visible but
            // disabled.
            if (!isTablet) {
                val showRedoButton = actionCursor < actionsCount
                it.redoButtonTool.visibility = if(showRedoButton) View.VISIBLE else View.GONE
            }

        }
    }


    /**
     * The comparison uses identity, so only that exact view keeps its state. A null activeView
     * resets all of these buttons, and a missing pointerButton is skipped. Undo and redo are not
     * part of this set.
     */
    private fun resetButtonsState(activeView: IconButton? = null) = binding?.apply {
        val views = arrayListOf(
            selectorButton,
            pointerButton,
            freeLineButton,
            shapeButton,
            eraseButton,
            textButton,
            mathButton,
            fillable,
        )
        views.forEach { view ->
            if (view !== activeView && view != null) {
                view.setDefaultState()
            }
        }
    }


    /**
     * Callbacks fired from the click handlers above; onToolBarInitialized fires after each binding
     * in onAddView, once the handlers are attached.
     */
    interface Listener {
        fun onToolBarInitialized()
        fun onUndoClick()
        fun onRedoClick()
        fun onSelectActionClick()
        fun onPointerActionClick()
        fun onFreeLineChooserClick()
        fun onShapeChooserClick()
        fun onEraserClick()
        fun onTextClick()
        fun onMathClick()
        fun onInsertImageClick()
    }
}
