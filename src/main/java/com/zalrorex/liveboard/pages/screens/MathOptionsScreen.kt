/*
 * Places the formula and graph buttons in the board's options layout and turns each tap into a new
 * MathTool handed to the Listener. onAddView inflates and attaches the binding, restores the
 * stored isVisible and sets one shared click handler on both buttons; onRemoveView clears the
 * binding, so after that isVisible only records the value.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.LayoutInflater
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.actions.MathTool
import com.zalrorex.liveboard.databinding.ScreenFormulaOptionsBinding
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class MathOptionsScreen : BoardScreen() {

    private var binding: ScreenFormulaOptionsBinding? = null

    var listener: Listener? = null

    var isVisible = false
        set(value) {
            field = value
            binding?.let {
                if (value) {
                    it.root.visibility = View.VISIBLE
                } else {
                    it.root.visibility = View.GONE
                }
            }
        }

    override fun onAddView(fragment: BoardFragment) {
        val optionsLayout = fragment.requireView().findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        // With attachToRoot true the panel joins optionsLayout during inflation, so no separate
        // addView call is needed.
        binding = ScreenFormulaOptionsBinding.inflate(
            LayoutInflater.from(fragment.requireContext()),
            optionsLayout,
            true
        )
        // Applies any visibility chosen before the view existed.
        binding!!.root.visibility = if (isVisible) View.VISIBLE else View.GONE
        initClickListeners()
    }

    override fun onRemoveView() {
        binding = null
    }

    private fun initClickListeners(): ScreenFormulaOptionsBinding? = binding?.apply {
        // One handler serves both buttons and tells them apart by view id; each tap creates a
        // fresh tool with isCopy false and logs the choice, and the formula button also sends its
        // own Mixpanel event.
        val onClickListener = View.OnClickListener { v ->
            val selectedTool = when (v.id) {
                R.id.formula_button -> {
                    MixpanelService.logEvent("Formula Tool Click")
                    MixpanelBoardTrack.logToolSelected("formula")
                    FormulaTool(isCopy = false)
                }
                R.id.graph_button -> {
                    MixpanelBoardTrack.logToolSelected("graph")
                    GraphTool(isCopy = false)
                }
                else -> throw IllegalArgumentException("Not recognized id: ${v.id}")
            }
            // With no listener set, the tool is still created and logged but then discarded.
            listener?.onMathToolSelected(selectedTool)
        }

        formulaButton.setOnClickListener(onClickListener)
        graphButton.setOnClickListener(onClickListener)
    }

    interface Listener {
        fun onMathToolSelected(tool: MathTool<*>)
    }
}
