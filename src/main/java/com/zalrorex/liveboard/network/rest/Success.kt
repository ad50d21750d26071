/*
 * Success case of Result, wrapping returned data of type T.
 */
package com.zalrorex.liveboard.network.rest

data class Success<T, U>(val data: T) : Result<T, U>()
