package com.zalrorex.liveboard.pages.fragments.assessment.board

import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.widget.redesign.item.QuestionType

/**
 * Returns (correct, total), or null when model is null. Open-ended questions are never scored, but
 * the total is model.questionCount, not the size of the filtered list.
 */
fun getFormattedResult(model: AssessmentPaperModel?): Pair<Int, Int>? {
    if (model == null) return null
    val allQuestions = model.questions.filter { it.type != QuestionType.OPEN_ENDED }

    val correctQuestionsCount = allQuestions.count { question ->
        when (question.type) {
            QuestionType.SINGLE_CHOICE -> {
                // Correct if the user's selected optionId matches the id of the first answer option marked as correct
                question.answer?.optionId == question.answerOptions.firstOrNull { it.isCorrect }?.id
            }
            QuestionType.MULTIPLE_CHOICE -> {
                // Compare all selected optionIds with those marked as correct
                val selectedOptions = question.answer?.optionIds ?: return@count false
                val correctOptions = question.answerOptions.filter { it.isCorrect }.map { it.id }
                selectedOptions.getCorrectAnswersCount(correctOptions)
            }
            else -> false
        }
    }

    return Pair(correctQuestionsCount, model.questionCount)
}

private fun List<String>.getCorrectAnswersCount(correctAnswers: List<String>): Boolean {
    // Order and duplicates are ignored: ["a","b","b"] matches ["b","a"]. An empty selection
    // matches only when no option is marked correct.
    return correctAnswers.toSet() == this.toSet()
}
