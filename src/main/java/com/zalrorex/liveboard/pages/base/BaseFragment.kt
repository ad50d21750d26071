/*
 * Uses the same binding-clearing scheme as BaseDialogFragment for plain fragments: a subclass
 * delegates its binding property to the object from setNullOnDestroyView, and onDestroyView nulls
 * it after the superclass call.
 */
package com.zalrorex.liveboard.pages.base

import androidx.annotation.CallSuper
import androidx.viewbinding.ViewBinding
import kotlin.reflect.KProperty

abstract class BaseFragment : androidx.fragment.app.Fragment() {
    private var bindingDelegator: BindingDelegator<*, *>? = null

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        // Subclasses that never call setNullOnDestroyView have no delegate to clear.
        bindingDelegator ?: return
        bindingDelegator?.apply {
            binding = null
        }
    }

    protected fun <Fragment : BaseFragment, Binding : ViewBinding> setNullOnDestroyView(): BindingDelegator<Fragment, Binding> {
        val delegator = BindingDelegator<Fragment, Binding>()
        bindingDelegator = delegator
        return delegator
    }

    inner class BindingDelegator<Fragment : BaseFragment, Binding : ViewBinding> {
        /**
         * Reads through the delegate return this nullable field, so a read after onDestroyView
         * yields null.
         */
        var binding: Binding? = null
        operator fun getValue(fragment: Fragment, property: KProperty<*>) = binding
        operator fun setValue(fragment: Fragment, property: KProperty<*>, value: Binding?) {
            this.binding = value
        }
    }
}
