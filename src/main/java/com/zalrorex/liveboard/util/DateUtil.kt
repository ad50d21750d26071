/*
 * Returns the system wall-clock time as milliseconds since the epoch.
 */
package com.zalrorex.liveboard.util

fun getCurrentTimeMillis(): Long {
    return System.currentTimeMillis()
}
