/*
 * Returns the view model store of the lazily resolved owner, forcing the lazy owner on the first
 * call.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelsStore3(
    private val ownerLazy: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerLazy.value.viewModelStore
}
