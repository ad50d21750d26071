/*
 * Forwards each scale gesture callback from an ActionView unchanged to the fragment's drawingView,
 * so the start, move and finish calls reach it in the same order the ActionView sends them.
 */
package com.zalrorex.liveboard.pages

import com.zalrorex.liveboard.databinding.FragmentDrawingBinding
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.pages.widgets.drawing.ActionView

class DraggableViewScaleListener(private val binding: FragmentDrawingBinding): ActionView.ScaleListener {

    override fun onScaleStarted(handler: TouchHandler) {
        binding.drawingView.onScaleStart(handler)
    }

    override fun onScaleMove(handler: TouchHandler) {
        binding.drawingView.onScaleMove(handler)
    }

    override fun onScaleFinish() {
        binding.drawingView.onScaleFinish()
    }

}
