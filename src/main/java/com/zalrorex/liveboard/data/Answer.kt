/*
 * Holds one user's chosen option for one question, with all three ids required and non-null.
 */
package com.zalrorex.liveboard.data

class Answer(
        val questionId: String,
        val userId: String,
        val optionId: String
)
