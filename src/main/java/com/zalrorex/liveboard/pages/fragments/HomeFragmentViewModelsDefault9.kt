/*
 * Resolves the ViewModel factory on invoke: the lazily loaded owner's default factory when it has
 * one, otherwise the fragment's default factory.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class HomeFragmentViewModelsDefault9(
    private val thisViewModels: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    // The owner is resolved only when invoke first reads the lazy value.
    val owner = ownerDelegate.value
    val factory = (owner as? HasDefaultViewModelProviderFactory)
        ?.defaultViewModelProviderFactory
    return factory ?: thisViewModels.defaultViewModelProviderFactory
  }
}
