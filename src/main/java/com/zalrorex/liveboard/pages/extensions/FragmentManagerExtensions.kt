package com.zalrorex.liveboard.pages.extensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.reflect.KClass

// Fragments are tagged with their class's simple name, the name removeIfExist and contains look up.

/**
 * Replaces the container's fragment and adds the change to the back stack, so back returns to the
 * previous one.
 */
fun FragmentManager.openFragment(@IdRes containerViewId: Int, fragment: Fragment) {
    val tag = fragment::class.simpleName
    beginTransaction()
        .replace(containerViewId, fragment, tag)
        .addToBackStack(tag)
        .commit()
}

fun FragmentManager.openWithoutAddInStack(@IdRes containerViewId: Int, fragment: Fragment) {
    beginTransaction()
        .replace(containerViewId, fragment, fragment::class.simpleName)
        .commit()
}

fun FragmentManager.openFragmentWithoutAddInStackIfNotExist(@IdRes containerViewId: Int, fragment: Fragment) {
    if (contains(fragment::class)) return
    openWithoutAddInStack(containerViewId, fragment)
}

fun FragmentManager.contains(fragment: KClass<out Fragment>): Boolean =
    findFragmentByTag(fragment.simpleName) != null
