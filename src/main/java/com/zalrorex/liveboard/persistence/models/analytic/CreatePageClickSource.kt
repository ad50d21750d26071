/*
 * Labels for which control, page picker or stepper, created a page.
 */
package com.zalrorex.liveboard.persistence.models.analytic

enum class CreatePageClickSource (val value: String) {
    PAGE_PICKER("Page picker"),
    PAGE_STEPPER("Page stepper")
}
