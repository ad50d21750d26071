/*
 * Result case that carries the produced value in data.
 */
package com.zalrorex.liveboard.services

data class Success<T>(val data: T) : Result<T>()
