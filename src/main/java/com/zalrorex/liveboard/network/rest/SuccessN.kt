/*
 * Success case of ResultN whose data may be null.
 */
package com.zalrorex.liveboard.network.rest

data class SuccessN<T, U>(val data: T?) : ResultN<T, U>() {
}
