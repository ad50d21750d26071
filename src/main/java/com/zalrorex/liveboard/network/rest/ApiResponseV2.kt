/*
 * JSON envelope holding either a payload or an error, both read-only outside the class.
 */
package com.zalrorex.liveboard.network.rest

import kotlinx.serialization.Serializable

@Serializable
class ApiResponseV2<T> {
    var payload: T? = null
        private set
    var error: ApiErrorV2? = null
        private set
}
