/*
 * Bridges a Firebase value event into a coroutine as a typed result: the snapshot is converted to
 * the requested class and resumes the continuation as Success, while database errors resume it as
 * Failure. ReferenceCancelHandler detaches this listener from the reference on cancellation.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ReferenceValueListener<T>(
    private val continuation: CancellableContinuation<Result<T?, Exception>>,
    private val type: Class<T>,
    private val reference: DatabaseReference) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        continuation.resume(Failure(error.toException()))
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        try {
            // getValue returns null when nothing is stored at the location, so an empty node
            // resumes with Success(null) rather than an error.
            continuation.resume(Success(snapshot.getValue(type)))
        } catch (exception: Exception) {
            // Conversion failures are rethrown to the caller instead of being wrapped in Failure
            continuation.resumeWithException(exception)
        }
    }
}
