/*
 * Call outcome: Success carries data, Failure an optional error string resource.
 */
package com.zalrorex.liveboard.domain.manager

import androidx.annotation.StringRes

sealed interface UiResponse<out T> {
    data class Failure(@StringRes val errorStringRes: Int? = null) : UiResponse<Nothing>
    data class Success<out T>(val data: T) : UiResponse<T>
}
