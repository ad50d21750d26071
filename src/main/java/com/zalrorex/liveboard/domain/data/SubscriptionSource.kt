/*
 * Enumerates subscription sources, each tied to a string value that need not match its name, as
 * CHECKOUT shows.
 */
package com.zalrorex.liveboard.domain.data

enum class SubscriptionSource(val value: String) {
    GOOGLE("google"),
    APPLE("apple"),
    CHECKOUT("2checkout"),
    STRIPE("stripe"),

    ;
}
