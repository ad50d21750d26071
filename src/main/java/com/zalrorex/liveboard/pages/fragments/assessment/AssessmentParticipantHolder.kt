/*
 * Fills one participant row of an assessment result list, updating the background, user, score,
 * time taken and status in that order. The two-argument onBind needs the list's item count so that
 * only the last row gets rounded corners. The one-argument form passes DEFAULT_VALUE (-1), so the
 * target position becomes -2, which no bound row has, and no row is rounded. Duration and status
 * colours switch on isSubmitted.
 */
package com.zalrorex.liveboard.pages.fragments.assessment

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemAssessmentParticipantBinding
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.toStringSubmitStatus
import com.zalrorex.liveboard.pages.fragments.assessment.board.getFormattedResult
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setConcreteCornerRadius
import com.zalrorex.liveboard.util.toFormattedTimeString
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder

class AssessmentParticipantHolder(
    private val binding: ItemAssessmentParticipantBinding
) : SimpleViewHolder<AssessmentPaperModel>(binding.root) {

    override fun onBind(item: AssessmentPaperModel) {
        onBind(item, DEFAULT_VALUE)
    }

    /**
     * itemCount must be the full adapter size, not a position. With 5 items, only position 4 is
     * rounded.
     */
    fun onBind(item: AssessmentPaperModel, itemCount: Int) = with(binding) {
        updateBackground(binding, itemCount)
        updateAvatarItem(binding, item)
        updateResult(binding, item)
        updateDuration(binding, item)
        updateStatus(binding, item)
    }

    private fun updateBackground(
        binding: ItemAssessmentParticipantBinding,
        itemsCount: Int
    ) {
        // Set before the corner step, because that step casts the background to GradientDrawable
        // and would throw with any other drawable type.
        binding.root.setBackgroundByAttr(R.attr.colorWhite, null)
        // Only the last row gets rounded bottom corners
        when (absoluteAdapterPosition) {
            itemsCount - 1 -> {
                val radius = getDimenValue(binding.root.context, R.dimen.participants_result_corner_radius)
                setConcreteCornerRadius(
                    binding.root.background as GradientDrawable,
                    0f,
                    0f,
                    radius.toFloat(),
                    radius.toFloat()
                )
            }
        }
    }

    private fun updateAvatarItem(
        binding: ItemAssessmentParticipantBinding,
        item: AssessmentPaperModel
    ) = with(binding) {
        // These two steps run even without a user, so the row is always disabled and without a
        // start icon.
        user.isEnabled = false
        user.hideStartIcon()
        // With no user, the title and avatar are not touched and keep whatever an earlier bind set
        // on this recycled view.
        val it = item.user ?: return@with
        user.setTitle(it.name)
        user.setAvatarImage(it.profileImageUrl, it.name)
    }

    @SuppressLint("SetTextI18n")
    private fun updateResult(
        binding: ItemAssessmentParticipantBinding,
        item: AssessmentPaperModel
    ) {
        // A paper with no computable result shows "0/0" rather than an empty field.
        val result = getFormattedResult(item) ?: (0 to 0)
        binding.answer.text = "${result.first}/${result.second}"
    }

    private fun updateDuration(
        binding: ItemAssessmentParticipantBinding,
        item: AssessmentPaperModel
    ) {
        if (item.isSubmitted) {
            // The time shown is the submit time minus the start time. For example, a start of 1000
            // and a submit of 61000 pass 60000 to the formatter, in the same units as the model's
            // timestamps.
            binding.duration.text = (item.submittedAt - item.startedAt).toFormattedTimeString()
            binding.duration.setTextColor(
                getColorFromAttribute(binding.root.context, R.attr.colorT8)
            )
        } else {
            binding.duration.text = binding.root.resources.getString(R.string.not_submitted_date)
            binding.duration.setTextColor(
                getColorFromAttribute(binding.root.context, R.attr.colorT7)
            )
        }
    }

    private fun updateStatus(
        binding: ItemAssessmentParticipantBinding,
        item: AssessmentPaperModel
    ) {
        if (item.isSubmitted) {
            binding.status.setTextColor(
                getColorFromAttribute(binding.root.context, R.attr.colorLive)
            )
        } else {
            binding.status.setTextColor(
                getColorFromAttribute(binding.root.context, R.attr.colorT7)
            )
        }
        // The status text is built from both the status and the submit time, while its colour
        // above depends only on isSubmitted.
        binding.status.setText(toStringSubmitStatus(item.status, item.submittedAt))
    }
}
