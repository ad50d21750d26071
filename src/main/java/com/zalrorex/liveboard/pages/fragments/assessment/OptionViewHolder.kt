/*
 * Binds one option row, either editable or read-only. In Student.ToStart mode, the highlight
 * reflects the answers the view model holds to send, and taps and text edits are reported through
 * onItemClick. In every other mode the highlight shows whether the option is correct. Each branch
 * can overwrite the highlight first set from isSelected, so the order of steps decides what the
 * row shows.
 */
package com.zalrorex.liveboard.pages.fragments.assessment

import com.zalrorex.liveboard.databinding.ItemOptionBinding
import com.zalrorex.liveboard.domain.data.MarkedAnswerType
import com.zalrorex.liveboard.domain.data.OptionModel
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardViewModel
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.redesign.item.QuestionOptionView
import com.zalrorex.liveboard.widget.redesign.item.QuestionType

class OptionViewHolder(
    val binding: ItemOptionBinding,
    val viewModel: AssessmentBoardViewModel?,
    val questionType: QuestionType?,
    val contentType: ContentType,
    var onItemClick: ((index: Int, option: OptionModel) -> Unit)? = null
) : SelectableViewHolder<OptionModel>(binding.root) {

    override fun onBind(item: OptionModel) {
        onBind(item, false)
    }

    override fun onBind(item: OptionModel, isSelected: Boolean) {
        with(binding.root) {
            type = questionType
            mode = contentType
            setAlphabeticalLetter(bindingAdapterPosition)
            setAnswerContent(item.content)
            // This is only a default. Both branches below may replace it.
            isActiveElseDefault(if (isSelected) MarkedAnswerType.MARKED_CORRECT else MarkedAnswerType.DEFAULT)
            if (mode == ContentType.Student.ToStart) {
                // Single choice matches each pending answer's optionId, and multiple choice looks
                // inside each optionIds list. Any other question type, or a null view model,
                // yields null, which keeps the isSelected highlight.
                val isOptionToSendSubmitted = when (questionType) {
                    QuestionType.SINGLE_CHOICE -> {
                        viewModel?.answersToSend?.mapNotNull { it.optionId }?.contains(item.id)
                    }

                    QuestionType.MULTIPLE_CHOICE -> {
                        viewModel?.answersToSend?.any { it.optionIds?.contains(item.id) == true }
                    }

                    else -> null
                }
                isOptionToSendSubmitted?.let {
                    isActiveElseDefault(if (it) MarkedAnswerType.MARKED_CORRECT else MarkedAnswerType.DEFAULT)
                }
                this@OptionViewHolder.initEditMode(binding.root, item)
            } else {
                this@OptionViewHolder.initViewMode(binding.root, item)
            }
        }
    }

    private fun initEditMode(view: QuestionOptionView, item: OptionModel) {
        // The position is read when the tap happens, not when the row is bound, so it follows
        // later moves of the row.
        view.onRowClicked { onItemClick?.invoke(bindingAdapterPosition, item) }
        view.onTextChange { text ->
            val newItem = OptionModel("", text, 0L, 0L, false)
            onItemClick?.invoke(bindingAdapterPosition, newItem)
        }
    }

    /**
     * In view mode the highlight shows only isCorrect, so isSelected has no visible effect here.
     */
    private fun initViewMode(view: QuestionOptionView, item: OptionModel) {
        view.isActiveElseDefault(
            if (item.isCorrect) MarkedAnswerType.MARKED_CORRECT
            else MarkedAnswerType.DEFAULT
        )
    }

}
