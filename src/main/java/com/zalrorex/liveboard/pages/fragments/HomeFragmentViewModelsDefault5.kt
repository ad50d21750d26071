/*
 * Picks the ViewModel factory when invoked: the owner's default factory if the owner provides one,
 * else the fragment's own default factory.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class HomeFragmentViewModelsDefault5(
    private val thisViewModels: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    // Reading value resolves the owner on first invoke, not at construction.
    val owner = ownerDelegate.value
    val factory = (owner as? HasDefaultViewModelProviderFactory)
        ?.defaultViewModelProviderFactory
    return factory ?: thisViewModels.defaultViewModelProviderFactory
  }
}
