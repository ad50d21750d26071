/*
 * Holds a session question as received, with a numeric type, a content object and a list of
 * options. It can be turned into a QuestionEntity for storage, where content and options become
 * JSON strings, or into a domain Question, but only for two-option boolean questions. Both
 * conversions return null instead of throwing when any required field is missing or the text is
 * empty.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.data.Option
import com.zalrorex.liveboard.data.Question
import com.zalrorex.liveboard.persistence.entity.QuestionEntity
import com.zalrorex.liveboard.util.SerializationUtilK

class QuestionDto(
    val id: String? = null,
    val type: Int? = null,
    val content: ContentDto? = null,
    val options: List<OptionDto>? = null,
    val duration: Long? = null,
    val createdAt: Long? = null,
) {

    /**
     * Scans the enum for a matching id and returns null when type is null or matches no entry, for
     * example type 7.
     */
    fun getQuestionType(): QuestionTypeDto? {
        for (e in QuestionTypeDto.values()) {
            if (type != null && e.id == type) {
                return e
            }
        }
        return null
    }

    fun toQuestionEntity(drawingId: Long): QuestionEntity? {
        // Any missing field or empty content text rejects the whole question, so partial questions
        // are never stored.
        if (id == null || type == null || createdAt == null || duration == null || content == null || options == null || content.text.isNullOrEmpty()) {
            return null
        }
        // Returns null if either serialization yields null, so no entity is built with missing
        // JSON.
        val contentStr = SerializationUtilK.convertToJson(content) ?: return null
        val optionsStr = SerializationUtilK.convertToJson(options) ?: return null
        return QuestionEntity(
            id = id,
            drawingId = drawingId,
            type = type,
            content = contentStr,
            options = optionsStr,
            duration = duration,
            createdAt = createdAt,
        )
    }

    fun toBooleanQuestion(): Question? {
        // Only BOOLEAN questions with at least two options are converted, and only the first two
        // options are used, so with three options the third is ignored.
        if (id == null || createdAt == null || duration == null || content == null || options == null || content.text.isNullOrEmpty() || getQuestionType() != QuestionTypeDto.BOOLEAN || options.size < 2) return null
        val answers = mutableListOf<Option>()
        for (i in 0 until 2) {
            val optionDto = options[i]
            val option = Option(
                id = optionDto.id!!,
                text = optionDto.text!!,
                isCorrect = optionDto.isCorrect
            )
            answers.add(option)
        }
        return Question(
            id = id,
            duration = duration,
            createdAt = createdAt,
            questionText = content.text,
            options = answers,
        )
    }
}
