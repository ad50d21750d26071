/*
 * Lists the page background patterns, with a parser from their names.
 */
package com.zalrorex.liveboard.drawing

enum class PageBackgroundType {
    GRID,
    DOT,
    LINE,
    NONE;

    companion object {
        fun fromString(backgroundType: String?): PageBackgroundType {
            // Matching is exact and case-sensitive, so null, "grid" or any unknown name gives
            // NONE.
            return when(backgroundType) {
                "GRID" -> GRID
                "DOT" -> DOT
                "LINE" -> LINE
                else -> NONE
            }
        }
    }
}
