/*
 * Sealed base for operation results, with Success as the value-carrying case.
 */
package com.zalrorex.liveboard.services

sealed class Result<out T>
