/*
 * Shows a dialog for choosing a page background type from a grid and a background color from a
 * palette, holding both the original and the pending choices in a view model shared with the
 * parent fragment. onCreate copies the caller's arguments into that view model, and both lists
 * highlight a pending choice ahead of the original one. Taps only change the pending values; apply
 * hands them to the view model before closing, while cancel just closes.
 */
package com.zalrorex.liveboard.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.databinding.DialogPageSettingsBinding
import com.zalrorex.liveboard.databinding.ItemPageGridBinding
import com.zalrorex.liveboard.drawing.PageBackgroundType
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.setDialogSize
import com.zalrorex.liveboard.pages.extensions.setDialogStyle
import com.zalrorex.liveboard.pages.viewHolders.PageGridHolder
import com.zalrorex.liveboard.pages.viewModels.PageSettingsViewModel
import com.zalrorex.liveboard.util.adapter.SelectableAdapter
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter

class PageSettingsDialog: DialogFragment() {
    private var binding: DialogPageSettingsBinding? = null
    private var colorsAdapter: ColorAdapter? = null
    private lateinit var pageGridAdapter: SelectableAdapter<PageBackgroundType, PageGridHolder>
    /**
     * Scoped to the parent fragment, so the same instance outlives this dialog and is seen by
     * whoever opened it; that is why onCreate resets the pending fields.
     */
    private val viewModel: PageSettingsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    private val colorSelectListener = object : ColorAdapter.OnColorSelectListener {
        override fun onColorSelect(color: Int) {
            // Stores the tap as pending and moves the palette highlight to it at once.
            viewModel.newSelectedColor = color
            updateSelectedColor()
        }

        override fun showColorPicker() {
            // The color picker is not offered in this dialog
        }
    }

    companion object {
        private const val KEY_SELECTED_MODE = "key.selected.grid"
        private const val KEY_SELECTED_COLOR = "key.selected.color"

        fun newInstance(backgroundType: String?, backgroundColor: Int): PageSettingsDialog {
            return PageSettingsDialog().apply {
                arguments = bundleOf(
                    KEY_SELECTED_MODE to backgroundType,
                    KEY_SELECTED_COLOR to backgroundColor
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().let {
            val selectedType = PageBackgroundType.fromString(it.getString(KEY_SELECTED_MODE))
            // getInt yields 0 when the key is absent, so a dialog built without newInstance starts
            // with 0 as its original color.
            val selectedColor = it.getInt(KEY_SELECTED_COLOR)
            viewModel.selectedType = selectedType
            viewModel.selectedColor = selectedColor
        }
        // A newly opened dialog starts without pending choices, however the last one was closed;
        // a recreated one keeps them.
        if (savedInstanceState == null) {
            viewModel.newSelectedType = null
            viewModel.newSelectedColor = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogPageSettingsBinding.inflate(layoutInflater, null, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogStyle()
        binding?.let {
            initViews(it)
            initListeners(it)
            // Must run after initViews, since colorsAdapter is null until then and the call would
            // highlight nothing.
            updateSelectedColor()
        }

    }

    override fun onStart() {
        super.onStart()
        setDialogSize()
    }

    private fun initViews(binding: DialogPageSettingsBinding) {
        initPageGridsRecyclerView(binding)
        initColorsRecyclerView(binding)
    }

    private fun initListeners(binding: DialogPageSettingsBinding) {
        binding.applyButton.setOnClickListener {
            // The view model acts on the pending values before closing; cancel skips this, leaving
            // them in place until the next fresh onCreate clears them.
            viewModel.onApplyButtonClick()
            navigateUp()
        }
        binding.cancelButton.setOnClickListener {
            navigateUp()
        }
    }

    private fun initPageGridsRecyclerView(binding: DialogPageSettingsBinding) {
        pageGridAdapter = SingleSelectableAdapter<PageBackgroundType, PageGridHolder>(viewModel.pageGridItems,
            ::onPageGridItemClick
        ) { viewGroup ->
            val itemBinding: ItemPageGridBinding = ItemPageGridBinding.inflate(layoutInflater, viewGroup, false)
            PageGridHolder(itemBinding)
        }.also {
            // A pending type wins over the original; with neither, the NONE entry is highlighted.
            it.setSelectedItem(viewModel.newSelectedType ?: viewModel.selectedType ?: PageBackgroundType.NONE)
        }
        binding.pageGridRecyclerView.adapter = pageGridAdapter
    }

    private fun initColorsRecyclerView(binding: DialogPageSettingsBinding) {
        val color = requireContext()
        // Palette swatches come from the background_color_group resource array.
        val backgroundColors = resources.getIntArray(R.array.background_color_group)
        colorsAdapter = ColorAdapter(color, backgroundColors, false, colorSelectListener)
        binding.colorsRecyclerView.adapter = colorsAdapter
    }

    private fun updateSelectedColor() {
        (viewModel.newSelectedColor ?: viewModel.selectedColor)?.apply {
            colorsAdapter?.updateSelectedColor(this)
        }
    }

    private fun onPageGridItemClick(pos: Int, item: PageBackgroundType) {
        // Moves the single-selection highlight to the tapped position, then records the type as
        // pending; nothing is applied before the apply button.
        pageGridAdapter.setSelectedItem(pos)
        viewModel.newSelectedType = item
    }
}
