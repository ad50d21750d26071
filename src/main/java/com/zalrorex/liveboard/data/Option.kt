/*
 * One answer choice of a question. It is Serializable so it can be serialized inside a Question,
 * and isCorrect may be null.
 */
package com.zalrorex.liveboard.data

import java.io.Serializable

class Option (
        val id: String,
        val text: String,
        val isCorrect: Boolean?
): Serializable {
}
