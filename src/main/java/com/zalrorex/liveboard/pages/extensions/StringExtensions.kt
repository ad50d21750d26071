package com.zalrorex.liveboard.pages.extensions

/**
 * Cuts the text to maxLength characters and marks the cut with an ellipsis.
 */
fun String.ellipsize(maxLength: Int): String =
    if (length > maxLength) take(maxLength) + "…" else this

/**
 * Markdown content ends with a line break, so a trailing image or block closes its line.
 */
fun String.addNewLineToMDIfNeed(): String = if (endsWith("\n")) this else this + "\n"
