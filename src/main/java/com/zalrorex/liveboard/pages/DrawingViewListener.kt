/*
 * Reacts to DrawingView events for a DrawingFragment. When the view is resized or page dimensions
 * are applied, it recomputes the current stroke width from settings and brings the draggable
 * shape, text and formula views back in line with drawMatrix. An apply event commits the free
 * line. The show-box callbacks turn an existing action back into the active tool on the fragment's
 * viewModel. The formula and text box listeners also call into this class to show their copies.
 */
package com.zalrorex.liveboard.pages

import com.zalrorex.liveboard.actions.ArrowTool
import com.zalrorex.liveboard.actions.CircleTool
import com.zalrorex.liveboard.actions.DrawingActionArrow
import com.zalrorex.liveboard.actions.DrawingActionCircle
import com.zalrorex.liveboard.actions.DrawingActionEraseV3
import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionOval
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.DrawingActionRectangle
import com.zalrorex.liveboard.actions.DrawingActionShape
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.actions.DrawingActionTriangle
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.actions.LineTool
import com.zalrorex.liveboard.actions.OvalTool
import com.zalrorex.liveboard.actions.PathDataTool
import com.zalrorex.liveboard.actions.RectangleTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.TriangleTool
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.drawing.DrawingView

class DrawingViewListener(private val fragment: DrawingFragment): DrawingView.Listener {
    /**
     * This does nothing while the fragment has no context or binding. It also skips the stroke
     * update when no action is in progress, but it still refreshes the draggable views.
     */
    override fun onResized() {
        fragment.context?.let {
            fragment.binding?.let { binding ->
                binding.drawingView.let { drawingView ->
                    drawingView.currentAction?.let {
                        // Alpha 102 marks a highlighter stroke
                        val size = if(it.paint.alpha == 102) fragment.settings.highlighterStrokeWidth
                        else if(it is DrawingActionEraseV3) fragment.settings.eraserStrokeWidth
                        else fragment.settings.markerStrokeWidth
                        // The setting is passed through getScaledSize, so the stroke width on
                        // screen follows the current page scale.
                        it.paint.strokeWidth = fragment.getScaledSize(size.toFloat())
                    }
                    //Redraw the shape if matrix changed
                    fragment.draggableShapeView?.onMatrixChanged()
                    fragment.draggableTextView?.onMatrixChanged()
                    fragment.draggableFormulaView?.onMatrixChanged()
                    // Only this call differs from onApplyPageDimensions. Here the current
                    // draggable view receives applyTransformation with the matrix.
                    fragment.currentDraggableView?.applyTransformation(drawingView.drawMatrix)
                }
            }
        }
    }

    /**
     * This mirrors onResized step for step, except that it ends by calling applyDrawMatrix instead
     * of applyTransformation.
     */
    override fun onApplyPageDimensions() {
        fragment.context?.let {
            fragment.binding?.let { binding ->
                binding.drawingView.let { drawingView ->
                    drawingView.currentAction?.let {
                        // Alpha 102 marks a highlighter stroke
                        val size = if(it.paint.alpha == 102) fragment.settings.highlighterStrokeWidth
                        else if(it is DrawingActionEraseV3) fragment.settings.eraserStrokeWidth
                        else fragment.settings.markerStrokeWidth
                        it.paint.strokeWidth = fragment.getScaledSize(size.toFloat())
                    }
                    //Redraw the shape if matrix changed
                    fragment.draggableShapeView?.onMatrixChanged()
                    fragment.draggableTextView?.onMatrixChanged()
                    fragment.draggableFormulaView?.onMatrixChanged()
                    fragment.currentDraggableView?.applyDrawMatrix(drawingView.drawMatrix)
                }
            }
        }
    }

    override fun onApply() {
        // Finishing the drawing view's current stroke commits it through the fragment.
        fragment.commitFreeLine()
    }

    override fun showTextBox(action: DrawingActionText) {
        // Replacing activeTool with a TextTool that wraps the given action reopens that text for
        // editing.
        fragment.viewModel.activeTool = TextTool(action, true)
    }

    override fun showImageBox(imageAction: DrawingActionImage) {
        // Only graph and URL images open a box. Any other DrawingActionImage subtype is ignored.
        if (imageAction is DrawingActionGraph) {
            // A graph without an image file name, or whose file is missing from FileManager's
            // storage, leaves the active tool unchanged. The check requires drawingId to be
            // non-null.
            imageAction.imageFileName?.let { imageFileName ->
                if (FileManager.getInstance(fragment.requireContext())
                        .getImageAction(imageAction.drawingId!!, imageFileName).exists()
                ) {
                    fragment.viewModel.activeTool = GraphTool(imageAction, true)
                }
            }
        } else if (imageAction is DrawingActionUrlImage) {
            // URL images are handed to the fragment, which makes the image tool active.
            fragment.setImageToolAsActive(imageAction)
        }
    }

    override fun showShapeBox(action: DrawingActionShape) {
        // Each of the eight supported shape kinds maps to its own tool. The first matching
        // is-check in this order decides which tool is used.
        fragment.viewModel.activeTool = when (action) {
            is DrawingActionFormula -> FormulaTool(action, true)
            is DrawingActionArrow -> ArrowTool(action, true)
            is DrawingActionLine -> LineTool(action, true)
            is DrawingActionOval -> OvalTool(action, true)
            is DrawingActionCircle -> CircleTool(action, true)
            is DrawingActionRectangle -> RectangleTool(action, true)
            is DrawingActionTriangle -> TriangleTool(action, true)
            is DrawingActionPathShape -> PathDataTool(action, isCopy = true)
            else -> {
                // Any other shape type stops here with an exception, so callers must only pass one
                // of the kinds listed above.
                throw IllegalArgumentException("Not supported shape action: $action")
            }
        }
    }

}
