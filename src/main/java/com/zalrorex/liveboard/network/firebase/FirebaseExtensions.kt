package com.zalrorex.liveboard.network.firebase

import com.google.firebase.database.DatabaseException
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.Success
import dev.gitlive.firebase.database.ChildEvent
import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.database.Query
import dev.gitlive.firebase.decode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Fetches the value at this location in the database and decodes it to [T].
 */
suspend inline fun <reified T : Any> Query.readValue(): Result<T, DatabaseException> =
    when (val result = readRawValue()) {
        is Success -> Success(decode(result.data.android.value))
        is Failure -> Failure(result.error)
    }


/**
 * Fetches the value at this location in the database.
 * A failing value stream is reported as a [Failure].
 */
suspend inline fun Query.readRawValue(): Result<DataSnapshot, DatabaseException> =
    valueEvents.map<DataSnapshot, Result<DataSnapshot, DatabaseException>> {
        // Only the first snapshot is taken. first() then ends collection, so this is a one-shot
        // read rather than a lasting listener.
        Success(it)
    }.catch { throwable ->
        emit(Failure(throwable as DatabaseException))
    }.first()


/**
 * Unlike the suspend collectors, this launches in the scope and returns at once.
 */
fun Query.collectValueEvents(
    coroutineScope: CoroutineScope,
    onDataChange: (DataSnapshot) -> Unit
) {
    this.valueEvents
        .onEach { data ->
            onDataChange(data)
        }
        .catch {
            // An error in the stream cancels every child job of the scope, not just this
            // collection. The scope itself stays active, so new work can still be launched in it.
            coroutineScope.coroutineContext.cancelChildren()
        }.launchIn(coroutineScope)
}


inline fun <reified T> Query.updateValueListener(valueListener: FirebaseClient.ValueListener<T>) {
    collectValueEvents(valueListener.scope) { data ->
        val value = data.android.value
        // The target type comes from the reified T, so the caller must name it.
        val matchingValue: T = decode(value)
        valueListener.onDataChange(matchingValue)
    }
}

/**
 * Collects child events under the current query location and dispatches them by type.
 *
 * @see ChildEventListener
 */
suspend fun Query.collectChildEvents(
    onChildAdded: (ChildEvent) -> Unit = {},
    onChildChanged: (ChildEvent) -> Unit = {},
    onChildRemoved: (ChildEvent) -> Unit = {},
    onChildMoved: (ChildEvent) -> Unit = {}
) {
    this.childEvents(
        ChildEvent.Type.ADDED,
        ChildEvent.Type.CHANGED,
        ChildEvent.Type.REMOVED,
        ChildEvent.Type.MOVED
    ).collect { childEvent ->
        when (childEvent.type) {
            ChildEvent.Type.ADDED -> onChildAdded(childEvent)
            ChildEvent.Type.CHANGED -> onChildChanged(childEvent)
            ChildEvent.Type.MOVED -> onChildMoved(childEvent)
            ChildEvent.Type.REMOVED -> onChildRemoved(childEvent)
        }
    }

}

/**
 * Collects data when a child is added under the current query location.
 *
 * @see ChildEventListener
 */
suspend fun Query.onChildAdded(
    function: (ChildEvent) -> Unit,
): Query {
    // collect suspends until the stream completes, so the caller stays blocked while children keep
    // arriving.
    this.childEvents(ChildEvent.Type.ADDED).collect {
        function(it)
    }
    // Reached only after the event stream ends, so chaining on the returned Query waits for that
    // too.
    return this
}

/**
 * Collects data when a child is removed under the current query location.
 *
 * @see ChildEventListener
 */
suspend fun Query.onChildRemoved(
    function: (ChildEvent) -> Unit,
): Query {
    this.childEvents(ChildEvent.Type.REMOVED).collect {
        function(it)
    }
    return this
}
