/*
 * Forwards each call to the wrapped owner producer and caches nothing itself.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelsOwner7(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
