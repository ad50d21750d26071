/*
 * Returns the view model store of the lazily resolved owner, resolving the owner on the first
 * access of value.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

private class ViewModelStoreOfOwnerProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : (() -> ViewModelStore) {
    override fun invoke() = ownerDelegate.value.viewModelStore
}
