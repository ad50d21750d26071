/*
 * Bridges a Firebase value event into a coroutine: the raw DataSnapshot resumes the waiting
 * continuation as Success, and a database error resumes it as Failure holding the converted
 * exception. RawReferenceCancelHandler detaches this listener from its query if the coroutine is
 * cancelled first.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RawReferenceValueListener(private val continuation: CancellableContinuation<Result<DataSnapshot, Exception>>) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        continuation.resume(Failure(error.toException()))
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        continuation.resume(Success(snapshot))
    }
}
