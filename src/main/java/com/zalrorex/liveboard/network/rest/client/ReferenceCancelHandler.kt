package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DatabaseReference

/** Detaches the value listener from the reference when the waiting coroutine is cancelled. */
internal class ReferenceCancelHandler<T>(
    private val listener: ReferenceValueListener<T>,
    private val type: Class<T>,
    private val reference: DatabaseReference
) :  (Throwable?) -> Unit {
    /**
     * Only this listener is removed; other listeners on the same reference stay attached.
     */
    override fun invoke(cause: Throwable?) {
        reference.removeEventListener(listener)
    }
}
