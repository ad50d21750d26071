/*
 * Casts the producer's result to ViewModelStoreOwner on every call, throwing ClassCastException
 * for any other type.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProviderAlt(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
