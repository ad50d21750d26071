/*
 * Three display states: shown, shown with a tag, or gone.
 */
package com.zalrorex.liveboard.domain

enum class VisibilityState {
    VISIBLE,
    VISIBLE_WITH_TAG,
    GONE
}
