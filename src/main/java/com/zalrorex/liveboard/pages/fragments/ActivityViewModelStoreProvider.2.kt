/*
 * Returns the host activity's view model store, so any view model built with it is scoped to the
 * activity.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

private class ActivityViewModelStoreProvider(private val fragment: Fragment) : (() -> ViewModelStore) {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
