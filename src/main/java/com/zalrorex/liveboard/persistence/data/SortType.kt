/*
 * Two date orderings, by created or updated date, with no alphabetical option.
 */
package com.zalrorex.liveboard.persistence.data

enum class SortType {
    CREATED_DATE,
    UPDATED_DATE
}
