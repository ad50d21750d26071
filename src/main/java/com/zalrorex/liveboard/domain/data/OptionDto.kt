package com.zalrorex.liveboard.domain.data

/**
 * Every field is nullable with a default, so partial records still construct.
 */
class OptionDto(
        val id: String? = null,
        val text: String? = null,
        val isCorrect: Boolean? = null
)
