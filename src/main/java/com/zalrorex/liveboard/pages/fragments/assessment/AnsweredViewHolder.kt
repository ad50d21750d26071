/*
 * Renders one already-answered option row, always in Student.Finished mode and lettered by its
 * adapter position. Its highlight comes from the answer's marked type.
 */
package com.zalrorex.liveboard.pages.fragments.assessment

import com.zalrorex.liveboard.databinding.ItemOptionBinding
import com.zalrorex.liveboard.domain.data.AnswerAdapterModel
import com.zalrorex.liveboard.domain.data.MarkedAnswerType
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.redesign.item.QuestionType

class AnsweredViewHolder(
    val binding: ItemOptionBinding,
    private val questionType: QuestionType?,
    private val contentType: ContentType
) : SelectableViewHolder<AnswerAdapterModel>(binding.root) {

    override fun onBind(item: AnswerAdapterModel) {
        onBind(item, false)
    }

    /**
     * isSelected is not read here. The highlight depends only on the item and contentType.
     */
    override fun onBind(item: AnswerAdapterModel, isSelected: Boolean) {
        with(binding.root) {
            type = questionType
            mode = ContentType.Student.Finished
            setAlphabeticalLetter(bindingAdapterPosition)
            setAnswerContent(item.contentText)
            if (contentType == ContentType.Student.Finished) {
                isActiveElseDefault(item.markedAnswerType)
            } else {
                // Outside the student finished view, every non-DEFAULT marking collapses to
                // MARKED_CORRECT, so any other marked type looks the same as a correct one.
                isActiveElseDefault(
                    if (item.markedAnswerType == MarkedAnswerType.DEFAULT) MarkedAnswerType.DEFAULT
                    else MarkedAnswerType.MARKED_CORRECT
                )
            }
        }
    }
}
