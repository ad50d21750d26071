/*
 * Tags data as coming from the network API or from the local cache.
 */
package com.zalrorex.liveboard.util

sealed class Source {
    object FROM_API : Source()
    object FROM_CACHE : Source()
}
