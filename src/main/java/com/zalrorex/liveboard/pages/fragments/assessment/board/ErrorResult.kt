/*
 * Pairs an optional resource id with toast and close-fragment flags.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.board

data class ErrorResult(
    val resId: Int?,
    val showToast: Boolean = true,
    val closeFragment: Boolean = false,
)
