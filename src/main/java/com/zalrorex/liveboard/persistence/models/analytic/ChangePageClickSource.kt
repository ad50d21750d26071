/*
 * Labels for which control, page picker or stepper, changed the page.
 */
package com.zalrorex.liveboard.persistence.models.analytic

enum class ChangePageClickSource (val value: String) {
    PAGE_PICKER("Page picker"),
    PAGE_STEPPER("Page stepper")
}
