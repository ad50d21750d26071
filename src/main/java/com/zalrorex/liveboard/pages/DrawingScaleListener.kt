package com.zalrorex.liveboard.pages

import com.zalrorex.liveboard.databinding.FragmentDrawingBinding
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.pages.widgets.drawing.ActionView

/**
 * Passes the scale gestures of a draggable action view on to the drawing view, so a pinch that
 * starts on the view zooms the page.
 */
class DrawingScaleListener(private val binding: FragmentDrawingBinding) : ActionView.ScaleListener {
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
