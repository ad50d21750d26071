/*
 * Returns the host activity's ViewModel store, so ViewModels are scoped to the activity rather
 * than the fragment.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

private class BoardFragmentActivityStoreProvider7(
    private val fragment: Fragment,
) : Function0<ViewModelStore> {
    /**
     * This throws if the fragment is detached.
     */
    override fun invoke() = fragment.requireActivity().viewModelStore
}
