/*
 * Binds one assessment paper to a list row: its name as title, a fixed next arrow at the end, a
 * start icon chosen by status, and active or default styling by selection. A click passes the
 * holder's position and the paper to the optional callback.
 */
package com.zalrorex.liveboard.pages.viewHolders

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ListItemLayoutRecyclerItemBinding
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder

class AssignmentHolder(
    private val binding: ListItemLayoutRecyclerItemBinding,
    onItemClick: ((Int, AssessmentPaperModel) -> Unit)? = null
): SelectableViewHolder<AssessmentPaperModel>(binding.root) {
    /**
     * Mutable, so the callback can be replaced after construction; while it is null, clicks do
     * nothing.
     */
    var onItemClick: ((Int, AssessmentPaperModel) -> Unit )? = onItemClick

    override fun onBind(item: AssessmentPaperModel, isSelected: Boolean) {
        binding.listItem.setTitle(item.name)
        binding.listItem.setEndIcon(R.drawable.ic_next)

        // Any status other than CREATED or COMPLETED gets the clock icon.
        when (item.status) {
            AssessmentPaperStatus.CREATED -> binding.listItem.setStartIcon(R.drawable.ic_checked_dots_burger)
            AssessmentPaperStatus.COMPLETED -> binding.listItem.setStartIcon(R.drawable.ic_dots_butger_checked)
            else -> binding.listItem.setStartIcon(R.drawable.ic_dots_burger_clock)
        }

        if (isSelected) binding.listItem.setActiveState() else binding.listItem.setDefaultState()

        binding.listItem.setOnClickListener { onItemClick?.invoke(bindingAdapterPosition, item) }
    }
}
