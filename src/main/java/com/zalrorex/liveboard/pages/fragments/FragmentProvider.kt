/*
 * Wraps one fragment as a producer that returns that same instance on every call.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
