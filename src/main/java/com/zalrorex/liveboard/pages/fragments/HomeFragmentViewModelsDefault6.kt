/*
 * Returns whatever owner the supplied producer yields, calling it afresh on each invoke.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.lifecycle.ViewModelStoreOwner

class HomeFragmentViewModelsDefault6(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
  override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
