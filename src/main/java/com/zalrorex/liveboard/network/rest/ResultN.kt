/*
 * Sealed outcome type whose success branch may carry a null value.
 */
package com.zalrorex.liveboard.network.rest

sealed class ResultN<out T, out U>
