/*
 * Logs fragment lifecycle callbacks through LogUtils, tagged with the fragment and the callback
 * name, so the sequence of attach, create, view, resume, pause, stop, save and detach events can
 * be followed. Extension functions attach a fresh logger to either an activity's support fragment
 * manager or a fragment's child manager.
 */
package com.zalrorex.liveboard.util

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks

class FragmentLifecycleLogger : FragmentLifecycleCallbacks() {
    override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) {
        LogUtils.log(f, "onFragmentPreAttached")
    }
    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        LogUtils.log(f, "onFragmentAttached")
    }
    override fun onFragmentPreCreated(
        fm: FragmentManager,
        f: Fragment,
        savedInstanceState: Bundle?
    ) {
        LogUtils.log(f, "onFragmentPreCreated")
    }
    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        LogUtils.log(f, "onFragmentCreated")
    }
    override fun onFragmentActivityCreated(
        fm: FragmentManager,
        f: Fragment,
        savedInstanceState: Bundle?
    ) {
        LogUtils.log(f, "onFragmentActivityCreated")
    }

    override fun onFragmentViewCreated(
        fm: FragmentManager,
        f: Fragment,
        v: View,
        savedInstanceState: Bundle?
    ) {
        LogUtils.log(f, "onFragmentViewCreated")
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        LogUtils.log(f, "onFragmentViewDestroyed")
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        LogUtils.log(f, "onFragmentResumed")
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        LogUtils.log(f, "onFragmentPaused")
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        LogUtils.log(f, "onFragmentStopped")
    }

    override fun onFragmentSaveInstanceState(fm: FragmentManager, f: Fragment, outState: Bundle) {
        LogUtils.log(f, "onFragmentSaveInstanceState")
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        LogUtils.log(f, "onFragmentDetached")
    }
}

fun Fragment.registerFragmentLifecycleLogger() {
    val callback = FragmentLifecycleLogger()
    // Passing false means only fragments held directly by this child manager are reported, not
    // their nested children. Each call registers another logger, so repeated calls log every event
    // more than once.
    this.childFragmentManager.registerFragmentLifecycleCallbacks(callback, false)
}

fun FragmentActivity.registerFragmentLifecycleLogger() {
    val callback = FragmentLifecycleLogger()
    // Same as the fragment variant, but for the activity's top-level fragments. Register before
    // fragments are added, or their earlier callbacks are missed.
    this.supportFragmentManager.registerFragmentLifecycleCallbacks(callback, false)
}
