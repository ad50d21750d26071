/*
 * Question record from Firebase, with every field nullable, that becomes a Question only when it
 * is a complete boolean question. The numeric type is matched against the QuestionTypeDto ids, and
 * creationDate becomes the Question's startDate.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.data.Option
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.network.data.OptionDto

class FirebaseQuestionDto (
        var id: String? = null,
        val type: Int? = null,
        val content: ContentDto? = null,
        val options: List<OptionDto>? = null,
        val duration: Long? = null,
        val creationDate: Long? = null
) {

    /**
     * Recomputed on each access by scanning the enum for the entry whose id equals type. It is
     * null when no entry matches.
     */
    val questionType : QuestionTypeDto?
        get() = QuestionTypeDto.values().find { questionType ->
            questionType.id == type
        }

    /**
     * Copies the properties into locals so that the null checks below smart-cast them. Any missing
     * id, creationDate, options or duration returns null.
     */
    fun toBooleanQuestion(): Question? {
        val id = this.id
        val duration = this.duration
        val creationDate = this.creationDate
        val options = this.options

        if (id != null
                && creationDate != null
                && options != null
                && duration != null
        ) {
            val text = this.content?.text
            // Also requires non-empty text, the BOOLEAN type and at least two options. Anything
            // else falls through to null.
            if (!text.isNullOrEmpty() && this.questionType == QuestionTypeDto.BOOLEAN && options.size >= 2) {

                val opts = mutableListOf<Option>()
                // Only the first two options are used, and any extras are dropped. Their id and
                // text are force-unwrapped, so a null there throws instead of returning null.
                for (index in 0 until 2) {
                    with(options[index]) {
                        opts.add(
                                Option(
                                        id = this.id!!,
                                        text = this.text!!,
                                        isCorrect = this.isCorrect
                                )
                        )
                    }
                }

                return Question(
                        id = id,
                        duration = duration,
                        startDate = creationDate,
                        question = text,
                        options = opts
                )
            }
        }
        return null
    }
}
