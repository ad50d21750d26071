/*
 * Enumerates the four marking states an answer can take, from DEFAULT to SKIPPED_CORRECT.
 */
package com.zalrorex.liveboard.domain.data

enum class MarkedAnswerType {
    DEFAULT, MARKED_CORRECT, MARKED_WRONG, SKIPPED_CORRECT
}
