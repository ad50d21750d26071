/*
 * Lists seven rounded-line drawable resources in a fixed order, so a position picks the matching
 * icon.
 */
package com.zalrorex.liveboard.pages.screens

import com.zalrorex.liveboard.R

val roundedLines = arrayListOf(
    R.drawable.ic_roundedline_1,
    R.drawable.ic_roundedline_2,
    R.drawable.ic_roundedline_3,
    R.drawable.ic_roundedline_4,
    R.drawable.ic_roundedline_5,
    R.drawable.ic_roundedline_6,
    R.drawable.ic_roundedline_7
)
