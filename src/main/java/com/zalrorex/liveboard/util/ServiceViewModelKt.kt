/*
 * Supplies a fragment with a view model built by a plain lambda. The view model is scoped to the
 * host activity's store, so fragments of one activity share one instance per class.
 */
package com.zalrorex.liveboard.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified VM : ViewModel> Fragment.viewModelByFactory(
    noinline create: () -> VM
) =
    createViewModelLazy(
        VM::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { createViewModelFactoryFactory(create) }
    )

fun <VM> createViewModelFactoryFactory(create: () -> VM): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T =
            create() as? T ?: throw IllegalArgumentException("Unknown viewmodel class!")
    }
}
