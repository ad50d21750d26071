/*
 * Pairs a question id with an option id that may be null.
 */
package com.zalrorex.liveboard.data

class NewAnswer(
        val questionId: String,
        val optionId: String?
) {

}
