/*
 * Two values naming whether an action shows or hides something.
 */
package com.zalrorex.liveboard.pages.viewModels

enum class ActionType {
    SHOW,
    HIDE
}
