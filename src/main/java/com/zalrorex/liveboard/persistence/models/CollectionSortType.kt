/*
 * Lists the orders a collection can be sorted in.
 */
package com.zalrorex.liveboard.persistence.models

enum class CollectionSortType {
    CREATED_DATE,
    UPDATED_DATE,
    ALPHABETICAL_ASC,
    ALPHABETICAL_DESC
}
