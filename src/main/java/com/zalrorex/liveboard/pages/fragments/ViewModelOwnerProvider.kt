/*
 * Calls the producer and casts its result to ViewModelStoreOwner, throwing ClassCastException if
 * it is not one.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelOwnerProvider(private val ownerProducer: () -> Any) : (() -> ViewModelStoreOwner) {
    override fun invoke() = ownerProducer() as ViewModelStoreOwner
}
