/*
 * Holds a user-facing error message and an optional code, built either from an API error or from a
 * localized unknown-error string.
 */
package com.zalrorex.liveboard.domain

import android.content.Context
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.data.ApiErrorV2

class ErrorWrapper {

    companion object {
        @JvmStatic
        fun mapErrorToWrapper(apiError: ApiErrorV2): ErrorWrapper {
            return ErrorWrapper(apiError.message).also {
                it.code = apiError.code
            }
        }
    }

    var code: String? = null

    val message: String

    constructor(context: Context) {
        this.message = context.getString(R.string.error_unknown)
    }

    constructor(message: String) {
        this.message = message
    }
}
