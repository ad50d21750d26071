/*
 * Answer mapped through Firebase that converts to an AnswerEntity. Its two ids are excluded from
 * Firebase mapping, so the caller has to set them before calling toAnswerEntity.
 */
package com.zalrorex.liveboard.domain.data

import com.google.firebase.database.Exclude
import com.zalrorex.liveboard.persistence.entity.AnswerEntity

class AnswerDto(
        @get:Exclude
        var questionId: String? = null,
        @get:Exclude
        var userId: String? = null,
        val optionId: String? = null,
        val date: Any? = null
) {
    /**
     * Reads the var ids into locals so that the null check smart-casts them. It returns null
     * unless both are set. A date that is not a Long, including null, becomes 0.
     */
    fun toAnswerEntity(): AnswerEntity? {
        val qId = questionId
        val uId = userId

        return if (qId != null && uId != null) {
            AnswerEntity(questionId = qId, userId = uId, optionId = optionId, date = date as? Long
                    ?: 0)
        } else {
            null
        }
    }
}
