package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.Query

/** Detaches the value listener from the query when the waiting coroutine is cancelled. */
internal class RawReferenceCancelHandler(private val listener: RawReferenceValueListener, private val query: Query) : (Throwable?) -> Unit {
    /**
     * Without removal the listener would stay attached to the query after the waiter is gone.
     */
    override fun invoke(cause: Throwable?) {
        query.removeEventListener(listener)
    }
}
