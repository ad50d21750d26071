/*
 * Serializable error body whose string code can be compared with the API_ERROR constants.
 */
package com.zalrorex.liveboard.network.rest

import kotlinx.serialization.Serializable

@Serializable
class ApiErrorV2(
    val code: String,
    val status: Int,
    val message: String
) {

    override fun toString(): String =
        "ApiErrorV2:{code:${code}; status:${status}; msg:${message}}"
}
