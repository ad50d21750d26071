/*
 * Supplies CreationExtras for a view model: the result of the given producer when one exists and
 * returns non-null, otherwise the host activity's default extras.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?, private val fragment: Fragment) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
