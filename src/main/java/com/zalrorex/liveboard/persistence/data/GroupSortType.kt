/*
 * Four group orderings: by created date, by updated date, or by name ascending or descending.
 */
package com.zalrorex.liveboard.persistence.data

enum class GroupSortType {
    CREATED_DATE,
    UPDATED_DATE,
    ALPHABETICAL_ASC,
    ALPHABETICAL_DESC;
}
