/*
 * Declares one filtering callback that receives a possibly null search string.
 */
package com.zalrorex.liveboard.pages.fragments

interface Sortable {
    fun onFilter(searchParam: String?)
}
