/*
 * Returns the host activity's default view model factory, looked up again on each call.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

private class ActivityViewModelFactoryProvider(private val fragment: Fragment) : (() -> ViewModelProvider.Factory) {
        override fun invoke() =
            fragment.requireActivity().defaultViewModelProviderFactory

}
