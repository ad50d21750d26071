package com.zalrorex.liveboard.widget.redesign.item

import com.zalrorex.liveboard.R

/**
 * Enums representing question type.
 */
enum class QuestionType(val value: String) {
    /**
     * Question that has one correct option.
     */
    SINGLE_CHOICE("single-choice"),

    /**
     * Question that has multiple correct option.
     */
    MULTIPLE_CHOICE("multiple-choice"),

    /**
     * Question type having editable EditText
     */
    OPEN_ENDED("open-ended");

    companion object {
        /**
         * Returns triple of the different type of icons/drawables for each [QuestionType]
         */
        fun getStateIcons(type: QuestionType?): Triple<Int, Int, Int>? {
            return when (type) {
                SINGLE_CHOICE -> Triple(
                    first = R.drawable.ic_circle_outlin,
                    second = R.drawable.ic_recording,
                    third = R.drawable.ic_recording
                )

                MULTIPLE_CHOICE -> Triple(
                    first = R.drawable.ic_unchecked,
                    second = R.drawable.ic_checked,
                    third = R.drawable.ic_checked_cross
                )

                else -> null
            }
        }

        /**
         * Converts String to [QuestionType].
         */
        fun String.toQuestionType(): QuestionType? {
            // Matches the string value exactly and case-sensitively. Any other string, including
            // an empty one, yields null.
            return when(this) {
                SINGLE_CHOICE.value -> SINGLE_CHOICE
                MULTIPLE_CHOICE.value -> MULTIPLE_CHOICE
                OPEN_ENDED.value -> OPEN_ENDED
                else -> null
            }
        }
    }
}
