/*
 * Shows a color picker seeded with a color from its arguments and returns the chosen color
 * together with the tool code and paint style it was opened with. newInstance packs tool, color
 * and style into arguments, and onCreate reads them back. onViewCreated seeds the picker and the
 * old-color panel, then wires the buttons. Picker changes update the new-color panel live. Confirm
 * calls the listener and then navigates up, while cancel only navigates up. The listener is the
 * parent fragment, or else the host context, resolved in onAttach and cleared in onDetach.
 */
package com.zalrorex.liveboard.colors

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.colorpicker.ColorPickerView
import com.zalrorex.liveboard.databinding.DialogColorPickerBinding
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.setDialogStyle

class ColorPickerDialog : DialogFragment() {

    private lateinit var style: Paint.Style

    private var color: Int = 0

    private var tool: Int = 0

    private var listener: Listener? = null

    private var binding: DialogColorPickerBinding? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the chosen parent does not implement Listener.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().apply {
            tool = getInt(ARG_TOOL)
            color = getInt(ARG_COLOR)
            // A missing value, or one that is not a Paint.Style, falls back to FILL.
            style = getSerializable(ARG_STYLE) as? Paint.Style ?: Paint.Style.FILL
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogColorPickerBinding.inflate(inflater, container, false)
        // binding is non-null only between this call and onDestroyView.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDialogStyle()
        binding?.apply {
            initViews(binding = this)
            initListeners(binding = this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the views, because the fragment can outlive its view.
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun initViews(binding: DialogColorPickerBinding) {
        binding.colorPickerView.color = color
        binding.colorPanelOld.color = color
    }

    private fun initListeners(binding: DialogColorPickerBinding) {
        binding.actionButton.setOnClickListener {
            // The color is read from the picker at click time, so it matches what the new panel
            // shows.
            listener?.onSelectColor(
                tool,
                binding.colorPickerView.color,
                style
            )
            navigateUp()
        }
        binding.cancelButton.setOnClickListener {
            navigateUp()
        }

        binding.colorPickerView.onColorChangedListener = ColorPickerView.OnColorChangedListener {
            binding.colorPanelNew.color = it
        }
    }

    interface Listener {

        fun onSelectColor(tool: Int, color: Int, style: Paint.Style)
    }

    companion object {

        /**
         * Tool codes are passed back unchanged in onSelectColor.
         */
        const val TOOL_FREE_LINE = 1

        const val TOOL_SHAPE = 2

        const val TOOL_TEXT = 3

        const val TOOL_FORMULA = 4

        private const val ARG_TOOL = "arg.tool"

        private const val ARG_COLOR = "arg.color"

        private const val ARG_STYLE = "arg.style"

        /**
         * style defaults to FILL, matching the fallback in onCreate.
         */
        fun newInstance(tool: Int, color: Int, style: Paint.Style = Paint.Style.FILL): ColorPickerDialog {
            return ColorPickerDialog().apply {
                arguments = bundleOf(
                    ARG_TOOL to tool,
                    ARG_COLOR to color,
                    ARG_STYLE to style
                )
            }
        }
    }
}
