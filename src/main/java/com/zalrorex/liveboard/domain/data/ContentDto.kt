/*
 * Wraps an optional text body, which FirebaseQuestionDto reads as its question text.
 */
package com.zalrorex.liveboard.domain.data

class ContentDto(
        val text: String? = null
)
