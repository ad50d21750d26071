/*
 * Two states, CLOSED and OPENED, with no extra data.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.board

enum class UiState{
    CLOSED,
    OPENED
}
