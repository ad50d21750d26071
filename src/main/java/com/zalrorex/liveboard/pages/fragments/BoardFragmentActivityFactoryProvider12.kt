/*
 * Hands out the host activity's default ViewModel factory, so ViewModels are built the same way
 * the activity builds its own.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

private class BoardFragmentActivityFactoryProvider12(
    private val fragment: Fragment,
) : Function0<ViewModelProvider.Factory> {
    /**
     * This is read on each call and throws if the fragment is detached.
     */
    override fun invoke() = fragment.requireActivity().defaultViewModelProviderFactory
}
