/*
 * Handles text box events for a DrawingFragment, working on whatever DraggableTextView the shared
 * Ref.ObjectRef holds at the time. Scale gestures are forwarded to drawingView. Cancel, apply and
 * copy end the current edit: cancel may record a delete and hides the keyboard, apply commits, and
 * copy commits and then reopens an offset duplicate through drawingViewListener. Before-apply
 * hooks and the color picker are routed through the fragment.
 */
package com.zalrorex.liveboard.pages

import android.graphics.Paint
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentDrawingBinding
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.widget.DraggableTextView
import kotlin.jvm.internal.Ref

class TextBoxListener(
    private val binding: FragmentDrawingBinding,
    private val fragment: DrawingFragment,
    private val draggableEditText: Ref.ObjectRef<DraggableTextView>
) : DraggableTextView.Listener {
    override fun onScaleStart(handler: TouchHandler) {
        binding.drawingView.onScaleStart(handler)
    }

    override fun onScaleMove(handler: TouchHandler) {
        binding.drawingView.onScaleMove(handler)
    }

    override fun onScaleFinish() {
        binding.drawingView.onScaleFinish()
    }

    override fun onShow(view: DraggableTextView) {
        fragment.listener?.onBeforeApply()
    }

    override fun onOpenColorPicker(color: Int, style: Paint.Style) {
        // Opens ColorPickerDialog in board_fragment_container through the parent fragment manager,
        // starting from the box's current color and paint style.
        fragment.navigate(
            R.id.board_fragment_container,
            ColorPickerDialog.newInstance(3, color, style),
            fragment.parentFragmentManager,
            true
        )
    }

    override fun onCancel() {
        // When the action has a targetId, a delete action is recorded for it before the text view
        // is reset.
        draggableEditText.element.getAction().targetId?.let {
            fragment.addDeleteAction(it)
        }
        draggableEditText.element.resetAction()
        fragment.viewModel.resetActiveTool()
        // The keyboard is hidden last, once the text box is gone.
        fragment.hideKeyboard()
    }

    override fun onCopy() {
        // The action is copied before commitDraggableText runs, so the duplicate keeps the text as
        // it was before the commit.
        val action = draggableEditText.element.getAction().copy()
        fragment.commitDraggableText()
        // The duplicate is offset by copyTranslationSize in both x and y, at scale 1, and then
        // shown as a new text box.
        action.transform(fragment.copyTranslationSize, fragment.copyTranslationSize, 1f)
        action.isDragStarted = true
        fragment.drawingViewListener.showTextBox(action)
    }

    override fun onSingleTapUp(): Boolean {
        // Returns true only when a listener exists and its onBeforeApply returns true. A missing
        // listener gives false.
        return fragment.listener?.onBeforeApply() == true
    }

    override fun onApply() {
        fragment.commitDraggableText()
        fragment.viewModel.resetActiveTool()
    }

}
