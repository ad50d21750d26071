/*
 * Failed outcome of a Result, holding a message that says what went wrong.
 */
package com.zalrorex.liveboard.services

data class Error<T>(
    val error: String
) : Result<T>()
