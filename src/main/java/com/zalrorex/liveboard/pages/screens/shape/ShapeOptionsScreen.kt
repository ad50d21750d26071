/*
 * Shows a five-column grid of shape choices inside the board's options layout and turns a tap into
 * a ShapeTool passed to the listener. The list always starts with six built-in templates whose
 * positions 0–5 equal their type codes. Type 6 path-data templates follow, decoded from settings
 * or supplied later through applyPathDataTemplates. onAddView inflates the layout, binds the
 * RecyclerView and then builds the adapter; until it has run, setSelectedShape and
 * applyPathDataTemplates do nothing. setSelectedShape maps an existing tool back to a grid
 * position, the inverse of onItemClick's type-to-tool mapping.
 */
package com.zalrorex.liveboard.pages.screens.shape

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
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
import com.zalrorex.liveboard.adapter.ShapeViewHolder
import com.zalrorex.liveboard.adapter.data.ShapeTemplate
import com.zalrorex.liveboard.databinding.ItemPathIconViewBinding
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.pages.screens.BoardScreen
import com.zalrorex.liveboard.persistence.models.PathDataMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class ShapeOptionsScreen: BoardScreen() {
    private val settings: Settings = SettingsPreferencesFactory.settings

    private var shapeOptionsLayout: View? = null
    private var shapesList: RecyclerView? = null
    private var selectedTool: ShapeTool<*>? = null
    private var shapesAdapter: SingleSelectableAdapter<ShapeTemplate, SelectableViewHolder<ShapeTemplate>>? = null

    var listener: Listener? = null

    /**
     * The value is stored so onAddView can apply it to a layout inflated later; before that, the
     * setter only records it.
     */
    var isVisible = false
        set(value) {
            field = value
            shapeOptionsLayout?.let {
                it.visibility = if (value) View.VISIBLE else View.GONE
            }
        }

    private fun initShapeList(fragment: BoardFragment) {
        val shapeItems = mutableListOf<ShapeTemplate>()

        addStaticTemplates(shapeItems)

        // If no templates are saved, or decoding returns null, the grid holds only the six
        // built-in shapes.
        settings.pathDataTemplates?.let { encodedObject ->
            val json = encodedObject.decodeToObject(PathDataMeta.serializer(), getDefaultJsonConfiguration())

            json?.let { dataMeta ->
                dataMeta.pathDataTemplates.forEach { pathDataTemplate ->
                    shapeItems.add(ShapeTemplate(6, pathDataTemplate))
                }
            }
        }

        shapesAdapter = SingleSelectableAdapter(
            shapeItems,
            { index, item ->
                onItemClick(index, item)
            },
            false,
            { parent ->
                val viewBinding = ItemPathIconViewBinding.inflate(fragment.layoutInflater, parent, false)
                ShapeViewHolder(viewBinding.root)
            },
        )

        // Needs bindViews to have set shapesList first; if the RecyclerView wasn't found, the
        // adapter is built but never attached.
        shapesList?.adapter = shapesAdapter
    }

    override fun onAddView(fragment: BoardFragment) {
        val rootLayout = fragment.requireView().findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        val inflater = LayoutInflater.from(fragment.requireContext())
        shapeOptionsLayout = inflater.inflate(R.layout.screen_shape_options, rootLayout, false).apply {
            visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        rootLayout.addView(shapeOptionsLayout)
        bindViews(shapeOptionsLayout!!)
        initShapeList(fragment)
    }

    /**
     * Drops the list and adapter so later setSelectedShape or applyPathDataTemplates calls do
     * nothing; shapeOptionsLayout is not cleared here, so isVisible still toggles it.
     */
    override fun onRemoveView() {
        shapesList = null
        shapesAdapter = null
    }

    fun setSelectedShape(shapeTool: ShapeTool<*>) {
        // Without an adapter nothing changes, not even selectedTool.
        shapesAdapter?.let { adapter ->
            selectedTool = shapeTool

            when(shapeTool) {
                is LineTool -> adapter.setSelectedItem(0)
                is ArrowTool -> adapter.setSelectedItem(1)
                is OvalTool -> adapter.setSelectedItem(2)
                is CircleTool -> adapter.setSelectedItem(3)
                is RectangleTool -> adapter.setSelectedItem(4)
                is TriangleTool -> adapter.setSelectedItem(5)
                is PathDataTool -> {
                    // The template's path wins over the drawn action's path
                    val target = shapeTool.template?.pathData ?: shapeTool.action?.pathData ?: return

                    // With neither path available, the line above has already returned. Otherwise
                    // this scans from index 4 to the end and calls setSelectedItem for every item
                    // whose path string equals target, so with several matches the highest index
                    // is the final call.
                    val items = adapter.items
                    for (i in 4..items.lastIndex) {
                        val item = items[i]
                        if (target == item.pathDataTemplate.pathData) {
                            adapter.setSelectedItem(i)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole list with the built-ins first, so positions 0–5 stay fixed; submitList is
     * skipped if the view isn't added.
     */
    fun applyPathDataTemplates(pathData: PathDataMeta) {
        val items = mutableListOf<ShapeTemplate>()

        addStaticTemplates(items)

        pathData.pathDataTemplates.forEach {
            items.add(ShapeTemplate(6, it))
        }

        shapesAdapter?.submitList(items)
    }

    private fun bindViews(layout: View) {
        shapesList = layout.findViewById(R.id.shapesLayout)
        shapesList ?: return
        // With five columns, the six built-ins fill the first row and put one cell on the second.
        shapesList!!.layoutManager = GridLayoutManager(layout.context, 5)
    }

    internal fun onItemClick(index: Int, item: ShapeTemplate) {
        LogUtils.log(this, "onItemClick position = $index")

        // Type codes match the positions set by addStaticTemplates and the indices in
        // setSelectedShape; e.g. tapping type 3 builds a CircleTool, which setSelectedShape maps
        // back to index 3. Any other code throws.
        val tool = when (item.type) {
            0 -> {
                LineTool()
            }

            1 -> {
                ArrowTool()
            }

            2 -> {
                OvalTool()
            }

            3 -> {
                CircleTool()
            }

            4 -> {
                RectangleTool()
            }

            5 -> {
                TriangleTool()
            }

            6 -> {
                // The tool keeps the tapped template, which setSelectedShape later reads to find
                // its cell.
                PathDataTool(template = item.pathDataTemplate)
            }

            else -> throw IllegalArgumentException("Not supported type: ${item.type}")
        }

        // Selection is set before the listener runs, so the grid already shows the tap when
        // onShapeSelected is called.
        shapesAdapter?.setSelectedItem(index)
        selectedTool = tool
        listener?.onShapeSelected(tool)
    }

    private fun addStaticTemplates(items: MutableList<ShapeTemplate>) {
        // Order matters: each template's list position equals its type code, which onItemClick and
        // setSelectedShape depend on.
        val item0 = ShapeTemplate(0, PathDataTemplate("M2,22L22,2", 24f, 24f))
        val item1 = ShapeTemplate(1, PathDataTemplate("M20,3h-3.6v-1.4h6v6h-1.4v-3.6l-18,18l-1,-1z", 24f, 24f))
        val item2 = ShapeTemplate(2, PathDataTemplate("M1,12a11,8 0,1 0,22 0a11,8 0,1 0,-22 0z", 24f, 24f))
        val item3 = ShapeTemplate(3, PathDataTemplate("M12,12m-11,0a11,11 0,1 1,22 0a11,11 0,1 1,-22 0", 24f, 24f))
        val item4 = ShapeTemplate(4, PathDataTemplate("M1,5h22v16h-22z", 24f, 24f))
        val item5 = ShapeTemplate(5, PathDataTemplate("M1,20L12,1L23,20z", 24f, 24f))

        items.addAll(listOf(item0, item1, item2, item3, item4, item5))
    }

    /**
     * onShapeSelected receives each tool built in onItemClick.
     */
    interface Listener {
        fun onShapeSelected(shapeTool: ShapeTool<*>)
        fun onColorPicked(color: Int, style: Paint.Style)
    }

}
