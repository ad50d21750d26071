/*
 * Maps question kinds to the integer codes that QuestionDto.type carries.
 */
package com.zalrorex.liveboard.domain.data

enum class QuestionTypeDto(val id: Int) {
    BOOLEAN(0),
    SINGLE_CHOICE(1),
    MULTI_CHOICE(2),
    OPEN_QUESTION(3)
}
