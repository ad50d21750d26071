/*
 * Failure branch of ResultN, holding only the error value of type U.
 */
package com.zalrorex.liveboard.network.rest

data class FailureN<out T, out U>(val error: U) : ResultN<T, U>()
