/*
 * Lets a dialog fragment keep its view binding in a delegated property, which onDestroyView sets
 * back to null. setNullOnDestroyView creates the delegate and records it for that cleanup.
 */
package com.zalrorex.liveboard.pages.base

import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import kotlin.reflect.KProperty

abstract class BaseDialogFragment : DialogFragment() {
    private var bindingDelegator: BindingDelegator<*, *>? = null

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        bindingDelegator ?: return
        bindingDelegator?.apply {
            binding = null
        }
    }

    /**
     * Calling this again replaces the recorded delegate, so an earlier one is no longer cleared.
     */
    protected fun <Fragment : BaseDialogFragment, Binding : ViewBinding> setNullOnDestroyView(): BindingDelegator<Fragment, Binding> {
        val delegator = BindingDelegator<Fragment, Binding>()
        bindingDelegator = delegator
        return delegator
    }

    /**
     * getValue returns null before any assignment and after onDestroyView.
     */
    inner class BindingDelegator<Fragment : BaseDialogFragment, Binding : ViewBinding> {
        var binding: Binding? = null
        operator fun getValue(fragment: Fragment, property: KProperty<*>) = binding
        operator fun setValue(fragment: Fragment, property: KProperty<*>, value: Binding?) {
            this.binding = value
        }
    }
}
