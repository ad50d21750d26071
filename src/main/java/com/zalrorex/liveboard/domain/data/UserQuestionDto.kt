/*
 * Holds a question with its field name, optional answer variants, and hasOther and required flags
 * that default to false.
 */
package com.zalrorex.liveboard.domain.data

class UserQuestionDto(
    val title: String? = null,
    val field: String? = null,
    val variants: List<String>? = null,
    val hasOther: Boolean = false,
    val required: Boolean = false
)
