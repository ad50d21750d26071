/*
 * Fills a card row with one assessment template's name, question count, last-edited time and
 * creation date, and shows it selected or not; the one-argument bind passes selection off.
 */
package com.zalrorex.liveboard.pages.fragments.assessments

import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.util.getEditedTimeAgo
import com.zalrorex.liveboard.util.toDateFormat
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.redesign.card.CardInfo

class AssessmentTemplatesViewHolder(itemView: View): SelectableViewHolder<AssessmentTemplateModel>(itemView) {
    override fun onBind(item: AssessmentTemplateModel) {
        onBind(item, false)
    }

    override fun onBind(item: AssessmentTemplateModel, isSelected: Boolean) {
        // The row's view must be a CardInfo, or this cast fails at bind time.
        with(itemView as CardInfo) {
            // Both header icons are hidden on every bind, so a recycled card keeps no icons from
            // earlier use.
            makeHeaderStartIconInvisible()
            makeHeaderEndIconInvisible()
            setHeaderTitle(item.name)
            setBodyStartIcon(R.drawable.ic_checked_dots_burger)
            setStartSubtitle(resources.getString(R.string.question_with_number, item.questionCount))
            setDescription(resources.getString(R.string.board_edit_time, resources.getEditedTimeAgo(item.updatedAt)))
            setEndSubTitle(item.createdAt.toDateFormat()!!)
            setSelected(isSelected)
        }
    }
}
