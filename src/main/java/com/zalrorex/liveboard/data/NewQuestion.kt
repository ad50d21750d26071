/*
 * Plain holder of question text and a non-null isCorrect flag.
 */
package com.zalrorex.liveboard.data

class NewQuestion(
        val question: String,
        val isCorrect: Boolean
) {}
