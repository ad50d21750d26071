/*
 * Wraps a fragment as a function that returns that same fragment on every call.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment

class ViewModelsFragment11(
    private val fragment: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
