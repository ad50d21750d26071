/*
 * Sealed outcome type, with T for the success value and U for the error.
 */
package com.zalrorex.liveboard.network.rest

sealed class Result<out T, out U>
