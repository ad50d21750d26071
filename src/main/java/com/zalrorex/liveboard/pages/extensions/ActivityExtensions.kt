/*
 * Extension helpers that choose how a fragment is shown. A boolean resource marks tablets, and
 * dialog fragments then float as dialogs by default; otherwise they go through openFragment into
 * the container.
 */
package com.zalrorex.liveboard.pages.extensions

import android.app.Activity
import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.R

fun Activity.isTablet(): Boolean
    = resources.getBoolean(R.bool.isTablet)

/**
 * A DialogFragment argument resolves to the more specific overload below, so this one only opens
 * plain fragments.
 */
fun FragmentActivity.navigate(
    @IdRes containerViewId: Int,
    destinationFragment: Fragment,
    fragmentManager: FragmentManager = supportFragmentManager
) = fragmentManager.openFragment(containerViewId, destinationFragment)

fun FragmentActivity.navigate(
    @IdRes containerViewId: Int,
    destinationFragment: DialogFragment,
    fragmentManager: FragmentManager = supportFragmentManager,
    showAsDialog: Boolean = isTablet()
) = when(showAsDialog) {
    // The tag is the class's simple name.
    true -> destinationFragment.show(
        fragmentManager,
        destinationFragment::class.simpleName
    )

    false -> fragmentManager.openFragment(containerViewId, destinationFragment)
}
