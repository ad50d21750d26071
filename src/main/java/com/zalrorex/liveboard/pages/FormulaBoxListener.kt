/*
 * Handles formula box events for a DrawingFragment. The view is held through a Ref.ObjectRef, so
 * every call works on whatever view the ref holds at that moment. Cancel and apply finish by
 * resetting the active tool. Copy commits the current formula and reopens an offset duplicate.
 * Scale gestures pass straight to drawingView, and edit requests go to the fragment's listener.
 */
package com.zalrorex.liveboard.pages

import com.zalrorex.liveboard.databinding.FragmentDrawingBinding
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.widget.DraggableFormulaView
import kotlin.jvm.internal.Ref

class FormulaBoxListener(
    private val draggableFormulaView: Ref.ObjectRef<DraggableFormulaView>,
    private val fragment: DrawingFragment,
    private val binding: FragmentDrawingBinding
) : DraggableFormulaView.Listener {

    override fun onCancel() {
        // When the action has a targetId, cancelling records a delete action for that target
        // before the view is reset.
        draggableFormulaView.element.action.targetId?.let {
            fragment.addDeleteAction(it)
        }
        draggableFormulaView.element.resetAction()
        fragment.viewModel.resetActiveTool()
    }

    override fun onCopy() {
        // The copy is taken before the commit, so it keeps the formula's state from before
        // committing.
        draggableFormulaView.element.action.copy().also {
            fragment.commitDraggableFormula()
            // The copy is shifted by copyTranslationSize on both axes, with a scale of 1, so it
            // does not cover the committed original.
            it.transform(fragment.copyTranslationSize, fragment.copyTranslationSize, 1f)
            it.isDragStarted = true
            // The copy is a DrawingActionFormula, so showShapeBox turns it into a FormulaTool.
            fragment.drawingViewListener.showShapeBox(it)
        }
    }

    override fun onApply() {
        fragment.commitDraggableFormula()
        fragment.viewModel.resetActiveTool()
    }

    override fun onScaleStart(handler: TouchHandler) {
        binding.drawingView.onScaleStart(handler)
    }

    override fun onScaleMove(handler: TouchHandler) {
        binding.drawingView.onScaleMove(handler)
    }

    override fun onScaleFinish() {
        binding.drawingView.onScaleFinish()
    }

    override fun onShowEdit(formula: String?, color: Int) {
        fragment.listener?.onShowEditFormula(formula, color)
    }

}
