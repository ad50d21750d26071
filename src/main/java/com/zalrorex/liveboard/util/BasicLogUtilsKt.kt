@file:JvmName("BasicLogUtilsKt")

package com.zalrorex.liveboard.util

// In debug builds the exception is rethrown instead of only being recorded.
fun BasicLogUtils.throwExceptionIfNeeded(throwable: Throwable) {
    if (isDebug.not()) {
        return
    }
    // RuntimeExceptions are rethrown unchanged, and anything else is wrapped in
    // IllegalStateException.
    if (throwable is RuntimeException) {
        throw throwable
    } else {
        throw IllegalStateException(throwable)
    }
}
