/*
 * Maps assessment network DTOs into domain models, turning missing fields into empty strings,
 * zero, false or empty lists; question type, answer and user are left nullable. The template and
 * paper converters all build questions through toQuestionModel, which uses toOptionModel and
 * toAnswerModel, so question data is converted the same way on every path.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.domain.data.AnswerAdapterModel
import com.zalrorex.liveboard.domain.data.AnswerModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.domain.data.MarkedAnswerType
import com.zalrorex.liveboard.domain.data.OptionModel
import com.zalrorex.liveboard.domain.data.QuestionModel
import com.zalrorex.liveboard.domain.data.TemplateModel
import com.zalrorex.liveboard.domain.data.toAssessmentPaperStatus
import com.zalrorex.liveboard.network.data.AnswerDto
import com.zalrorex.liveboard.network.data.AssessmentDto
import com.zalrorex.liveboard.network.data.AssessmentPaperDto
import com.zalrorex.liveboard.network.data.AssessmentTemplateDto
import com.zalrorex.liveboard.network.data.OptionDto
import com.zalrorex.liveboard.network.data.QuestionsDto
import com.zalrorex.liveboard.network.data.TemplateDto
import com.zalrorex.liveboard.network.data.TemplateStatus
import com.zalrorex.liveboard.widget.redesign.item.QuestionType

fun AssessmentTemplateDto.toAssessmentTemplateModel() = AssessmentTemplateModel(
    id = id ?: "",
    name = name ?: "",
    questionCount = questionCount ?: 0,
    createdAt = createdAt ?: 0,
    updatedAt = updatedAt ?: 0,
    status = TemplateStatus.fromString(status)
)

fun TemplateDto.toTemplateModel() = TemplateModel(
    id = id ?: "",
    name = name ?: "",
    questionCount = questionCount ?: 0,
    createdAt = createdAt ?: 0,
    updatedAt = updatedAt ?: 0,
    questions = questions?.map {
        it.toQuestionModel()
    } ?: emptyList()
)

fun QuestionsDto.toQuestionModel() = QuestionModel(
    id = id ?: "",
    type = type?.let { with(QuestionType) { it.toQuestionType() } },
    content = content?:"",
    answer = answer?.toAnswerModel(),
    orderWeight = orderWeight?:-1,
    answerOptions = answerOptions?.map {
        it.toOptionModel()
    }?:
    options?.map {
        it.toOptionModel()
    } ?:
    emptyList()
)

fun OptionDto.toOptionModel() = OptionModel(
    id = id?:"",
    content = content ?: "",
    createdAt = createdAt ?: 0,
    updatedAt = updatedAt ?: 0,
    isCorrect = isCorrect?:false
)

/**
 * Wraps an option as an answer row in the DEFAULT marked state, reusing the option id as answerId.
 */
fun OptionModel.toDefaultAnswerAdapterModel() = AnswerAdapterModel(
    answerId = id,
    markedAnswerType = MarkedAnswerType.DEFAULT,
    contentText = content
)

/**
 * Copies all four fields without defaults, unlike the other converters here.
 */
fun AnswerDto.toAnswerModel() = AnswerModel(
    questionId = this.questionId,
    optionId = this.optionId,
    optionIds = this.optionIds,
    content = this.content
)

fun AssessmentPaperDto.toAssessmentPaperModel() = AssessmentPaperModel(
    id = id ?: "",
    name = name ?: "",
    questionCount = questionCount ?: 0,
    questions = questions?.map {
        it.toQuestionModel()
    } ?: emptyList(),
    templateId = templateId ?: "",
    sessionId = sessionId ?: "",
    userId = userId ?: "",
    assessmentId = assessmentId ?: "",
    createdAt = createdAt ?: 0,
    updatedAt = updatedAt ?: 0,
    startedAt = startedAt ?: 0,
    submittedAt = submittedAt ?: -1,
    status = status?.toAssessmentPaperStatus() ?: AssessmentPaperStatus.IN_PROGRESS,
    user = user
)

/**
 * Builds a paper model from an assessment summary: questions is empty, userId and assessmentId are
 * empty strings, startedAt and submittedAt are 0, and user is null, whatever the DTO holds.
 */
fun AssessmentDto.toAssessmentPaperModel() = AssessmentPaperModel(
    id = id ?: "",
    name = name ?: "",
    questionCount = questionCount ?: 0,
    questions = emptyList(),
    templateId = templateId ?: "",
    sessionId = sessionId ?: "",
    userId = "",
    assessmentId = "",
    createdAt = createdAt ?: 0,
    updatedAt = updatedAt ?: 0,
    startedAt = 0,
    submittedAt = 0,
    status = status?.toAssessmentPaperStatus() ?: AssessmentPaperStatus.IN_PROGRESS,
    user = null
)
