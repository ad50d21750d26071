/*
 * Names the two orders a list can be sorted by.
 */
package com.zalrorex.liveboard.persistence.models

enum class SortType{
    CREATED_DATE, UPDATED_DATE
}
