/*
 * Failure branch of Result, holding only the error value of type U.
 */
package com.zalrorex.liveboard.network.rest

data class Failure<out T, out U>(val error: U) : Result<T, U>()
