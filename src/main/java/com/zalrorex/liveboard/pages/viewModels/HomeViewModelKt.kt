@file:JvmName("HomeViewModelKt")

package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Forwards emitted values to [observer] and stops observing once an emitted
 * count is greater than one.
 */
fun <T> LiveData<T>.observeBoardsCountOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    observe(lifecycleOwner, object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // Unchecked cast: on a LiveData whose values are not Int, the first value throws
            // ClassCastException.
            if ((value as kotlin.Int) > 1) {
                // The value that ends observing is still forwarded. Counts of 0 or 1 keep the
                // observer attached.
                removeObserver(this)
            }
        }
    })
}
