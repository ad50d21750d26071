/*
 * Supplies CreationExtras in order of preference: the caller's producer, then the owner's default
 * extras when the owner has a default factory, and otherwise CreationExtras.Empty. The lazy owner
 * is resolved only when the producer is absent or returns null.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

class OwnerCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?,
                                  private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: ownerDelegate
            .value
            .let { owner ->
                (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            }
            ?: CreationExtras.Empty
}
