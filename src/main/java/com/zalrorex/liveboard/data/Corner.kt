/*
 * Four edge positions as enum constants: top, bottom, start and end.
 */
package com.zalrorex.liveboard.data

enum class Corner {
    TOP,
    BOTTOM,
    START,
    END
}
