/*
 * Nine categories with mutable integer codes 0 through 8, in order.
 */
package com.zalrorex.liveboard.util

enum class EnumTypes(var type: Int) {
    PRIMARY(0),
    SECONDARY(1),
    TERTIARY(2),
    SUCCESS(3),
    ERROR(4),
    WARNING(5),
    INFO(6),
    PREMIUM(7),
    NEW(8)
}
