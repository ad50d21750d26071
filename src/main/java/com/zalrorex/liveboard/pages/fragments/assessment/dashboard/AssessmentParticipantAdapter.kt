/*
 * Binds a list of AssessmentPaperModel items through the shared SimpleAdapter. It copies the given
 * list into a mutable list and passes the click listener and the holder factory through unchanged.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.dashboard

import android.view.ViewGroup
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.pages.fragments.assessment.AssessmentParticipantHolder
import com.zalrorex.liveboard.util.adapter.SimpleAdapter

class AssessmentParticipantAdapter(
    items: List<AssessmentPaperModel> = listOf(),
    itemClickListener: ((Int, AssessmentPaperModel) -> Unit)? = null,
    holderFactoryMethod: (ViewGroup) -> AssessmentParticipantHolder
) : SimpleAdapter<AssessmentPaperModel, AssessmentParticipantHolder>(
    items.toMutableList(),
    itemClickListener,
    holderFactoryMethod
) {
    override fun onBindViewHolder(holder: AssessmentParticipantHolder, position: Int) {
        // Each holder also receives the total item count; for example, position 2 of 5 gets
        // items[2] and 5.
        holder.onBind(items[position], itemCount)
    }
}
