/*
 * Adapts a Kotlin function into an Observer whose equality and hash follow the wrapped function,
 * so two wrappers around the same function compare equal.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

@Suppress("UNCHECKED_CAST")
private class FunctionObserver<T: Any>(
    private val function: (T) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override val functionDelegate: Function<*> = function
    override fun onChanged(value: Any?) {
        // The cast is unchecked, so a value of the wrong type fails inside the function rather
        // than here.
        function(value as T)
    }
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else {
            false
        }
    }
    override fun hashCode(): Int = functionDelegate.hashCode()
}
