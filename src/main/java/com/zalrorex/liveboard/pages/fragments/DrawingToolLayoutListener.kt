/*
 * Places the drawing tool inside the tools toolbar after the first layout change of the view it
 * listens to, and decides which optional buttons still fit. It measures the toolbar's usable width
 * and compares the tool's centered x with the fragment's pagePickerEndPosition. It then either
 * keeps the tool centered or puts it 8dp after the page picker. When getConstWidth plus the home
 * width does not fit, it hides the pointer and the page buttons. The new x is posted to the page
 * picker and skipped if the fragment is detached.
 */
package com.zalrorex.liveboard.pages.fragments

import android.view.View
import androidx.core.view.isVisible
import com.zalrorex.liveboard.databinding.LayoutBoardToolsToolbarBinding
import com.zalrorex.liveboard.util.dpToPixel

class DrawingToolLayoutListener(
    private val toolsToolbar: LayoutBoardToolsToolbarBinding,
    private val fragment: BoardFragment
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The listener removes itself first, so it runs once per registration even though the
        // visibility changes below cause new layouts.
        v.removeOnLayoutChangeListener(this)
        toolsToolbar.drawingTool?.let { drawingTool ->
            val parentWidth = toolsToolbar.root.width
            val pagePicker = toolsToolbar.pagePickerContainer ?: return
            if(drawingTool.visibility != View.VISIBLE) return

            // The page buttons are shown before measuring, so the width checks start from the full
            // set of buttons.
            fragment.binding?.let { binding ->
                fragment.setNextAndPreviousPageButtonsVisibility(
                    binding,
                    true
                )
            }
            // This is the width minus horizontal padding. For example, a 1000px root with 16px
            // padding on each side gives 968.
            val workingSpace = parentWidth - (toolsToolbar.root.paddingRight + toolsToolbar.root.paddingLeft)
            if(workingSpace < 0) return
            val spacing = dpToPixel(
                8f,
                fragment.requireContext()
            )
            val home = toolsToolbar.home ?: return
            var homeWidth = home.width
            // This is the left x that centers the tool. With parentWidth 1000 and a tool width of
            // 200, it is 400.
            val drawingToolMiddle = parentWidth / 2 - (drawingTool.width / 2)
            val targetX: Float
            // Center the drawing tool unless it would overlap the page picker
            if(!(drawingToolMiddle > fragment.pagePickerEndPosition)) {
                // While pointerButton is visible, the home width is left out of takenWidth.
                val jobSelectedRemoved = toolsToolbar.pointerButton?.visibility == View.VISIBLE
                if(jobSelectedRemoved) {
                    homeWidth = 0
                }
                val takenWidth = fragment.getConstWidth() + homeWidth
                // If the buttons do not fit, the pointer is hidden. The page buttons are also
                // hidden when the next page button is shown and getConstWidth alone exceeds
                // workingSpace.
                if(takenWidth > workingSpace) {
                    toolsToolbar.pointerButton?.visibility = View.GONE
                    if(toolsToolbar.nextPageButton?.isVisible == true) {
                        if (fragment.getConstWidth() > workingSpace) {
                            fragment.binding?.let { binding ->
                                fragment.setNextAndPreviousPageButtonsVisibility(
                                    binding,
                                    false
                                )
                            }
                            toolsToolbar.pointerButton?.apply {
                                visibility = if (takenWidth < workingSpace) View.VISIBLE else View.GONE
                            }
                        }
                    }
                }
                else {
                    fragment.binding?.let { binding ->
                        fragment.setNextAndPreviousPageButtonsVisibility(
                            binding,
                            true
                        )
                    }
                    toolsToolbar.pointerButton?.visibility = View.VISIBLE
                }
                // For example, pagePickerEndPosition 300 plus 8dp at density 2 (16px) gives 316.
                targetX = fragment.pagePickerEndPosition + spacing
            } else {
                targetX = (drawingToolMiddle).toFloat()
            }


    // The select button UI is refreshed because the pointer's visibility may have changed above.
    fragment.toolsToolbarScreen.updateSelectButtonUi()
            pagePicker.post {
                if (fragment.context == null || !fragment.isAdded) {
                    return@post
                }
                // An x of exactly 0f is left unchanged.
                if (drawingTool.x == 0f) {
                    return@post
                }

                drawingTool.x = targetX
            }

        }
    }
}
