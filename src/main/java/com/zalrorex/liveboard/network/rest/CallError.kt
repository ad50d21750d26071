/*
 * Call failure data: a local code, an optional server code, a message and an optional Android
 * string resource.
 */
package com.zalrorex.liveboard.network.rest

import androidx.annotation.StringRes

class CallError(
    val code: Int,
    val apiCode: String?,
    val msg: String,
    @StringRes val msgRes: Int? = null
) {
    override fun toString(): String {
        return "CallError:{code:$code; apiCode:$apiCode; msg:$msg; msgRes:$msgRes}"
    }
}
