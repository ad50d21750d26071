// Stands in for dev.gitlive:firebase-database (the gitlive Kotlin Realtime Database SDK, not served
// here): coroutine and Flow wrappers over the com.google.firebase.database stand-in.
package dev.gitlive.firebase.database

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.decode
import dev.gitlive.firebase.encode
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase(com.google.firebase.database.FirebaseDatabase.getInstance())

fun Firebase.database(url: String): FirebaseDatabase =
    FirebaseDatabase(com.google.firebase.database.FirebaseDatabase.getInstance(url))

class FirebaseDatabase internal constructor(val android: com.google.firebase.database.FirebaseDatabase) {
    fun reference(path: String): DatabaseReference = DatabaseReference(android.getReference(path))

    fun reference(): DatabaseReference = DatabaseReference(android.getReference())

    fun goOffline() = android.goOffline()

    fun goOnline() = android.goOnline()
}

open class Query internal constructor(open val android: com.google.firebase.database.Query) {

    fun orderByKey(): Query = Query(android.orderByKey())

    fun startAt(value: String): Query = Query(android.startAt(value))

    fun limitToLast(limit: Int): Query = Query(android.limitToLast(limit))

    val valueEvents: Flow<DataSnapshot>
        get() = callbackFlow {
            val listener = object : ValueEventListener {
                override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                    trySend(DataSnapshot(snapshot))
                }

                override fun onCancelled(error: DatabaseError) {
                    close(error.toException())
                }
            }
            android.addValueEventListener(listener)
            awaitClose { android.removeEventListener(listener) }
        }.buffer(Channel.UNLIMITED)

    /**
     * There is no default set of types here, so called with none the flow emits nothing. The
     * gitlive SDK defaults to all four types.
     */
    fun childEvents(vararg types: ChildEvent.Type): Flow<ChildEvent> = callbackFlow {
        fun send(type: ChildEvent.Type, snapshot: com.google.firebase.database.DataSnapshot, previous: String?) {
            if (type in types) trySend(ChildEvent(DataSnapshot(snapshot), type, previous))
        }

        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: com.google.firebase.database.DataSnapshot, previousChildName: String?) =
                send(ChildEvent.Type.ADDED, snapshot, previousChildName)

            override fun onChildChanged(snapshot: com.google.firebase.database.DataSnapshot, previousChildName: String?) =
                send(ChildEvent.Type.CHANGED, snapshot, previousChildName)

            override fun onChildRemoved(snapshot: com.google.firebase.database.DataSnapshot) =
                send(ChildEvent.Type.REMOVED, snapshot, null)

            override fun onChildMoved(snapshot: com.google.firebase.database.DataSnapshot, previousChildName: String?) =
                send(ChildEvent.Type.MOVED, snapshot, previousChildName)

            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        android.addChildEventListener(listener)
        awaitClose { android.removeEventListener(listener) }
    }.buffer(Channel.UNLIMITED)
}

class DatabaseReference internal constructor(
    override val android: com.google.firebase.database.DatabaseReference
) : Query(android) {

    val key: String? get() = android.key

    fun child(path: String): DatabaseReference = DatabaseReference(android.child(path))

    fun push(): DatabaseReference = DatabaseReference(android.push())

    fun onDisconnect(): OnDisconnect = OnDisconnect(android.onDisconnect())

    suspend fun setValue(value: Any?) = android.setValue(encode(value)).rethrow()

    suspend fun updateChildren(update: Map<String, Any?>) = android.updateChildren(update.mapValues { encode(it.value) }).rethrow()

    suspend fun removeValue() = android.removeValue().rethrow()
}

class OnDisconnect internal constructor(val android: com.google.firebase.database.OnDisconnect) {
    suspend fun setValue(value: Any?) = android.setValue(encode(value)).rethrow()

    suspend fun removeValue() = android.removeValue().rethrow()

    suspend fun updateChildren(update: Map<String, Any?>) = android.updateChildren(update.mapValues { encode(it.value) }).rethrow()

    suspend fun cancel() = android.cancel().rethrow()
}

class DataSnapshot internal constructor(val android: com.google.firebase.database.DataSnapshot) {
    val exists: Boolean get() = android.exists()

    val key: String? get() = android.key

    val value: Any? get() = android.value

    inline fun <reified T> value(): T = decode(value)

    val children: Iterable<DataSnapshot> get() = android.children.map { DataSnapshot(it) }

    fun child(path: String): DataSnapshot = DataSnapshot(android.child(path))
}

data class ChildEvent internal constructor(
    val snapshot: DataSnapshot,
    val type: Type,
    val previousChildName: String?
) {
    enum class Type { ADDED, CHANGED, MOVED, REMOVED }
}

class ServerValue private constructor(internal val android: Any) {
    companion object {
        val TIMESTAMP: ServerValue = ServerValue(com.google.firebase.database.ServerValue.TIMESTAMP)
    }
}

/** The tasks of the stand-in complete at once; a failed one throws here as the SDK's await would. */
private fun com.google.android.gms.tasks.Task<Void>.rethrow() {
    exception?.let { throw it }
}
