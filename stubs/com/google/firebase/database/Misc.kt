// Stands in for the small types of the Firebase Realtime Database Android SDK (not served here):
// errors, listener interfaces, ServerValue, GenericTypeIndicator, Exclude, PropertyName and OnDisconnect.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class DatabaseError private constructor(val code: Int, val message: String, val details: String) {

    fun toException(): DatabaseException = DatabaseException("Firebase Database error: $message")

    override fun toString(): String = "DatabaseError: $message"

    companion object {
        const val USER_CODE_EXCEPTION = -11

        @JvmStatic
        fun fromException(e: Throwable): DatabaseError =
            DatabaseError(USER_CODE_EXCEPTION, "User code called from the Firebase Database runloop threw an exception:\n" + e.message, e.toString())
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)

    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)

    fun onChildRemoved(snapshot: DataSnapshot)

    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)

    fun onCancelled(error: DatabaseError)
}

object ServerValue {
    /** Placeholder that the database replaces with the time of the write. */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

abstract class GenericTypeIndicator<T>

@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.FIELD
)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

/** The key a bean property is stored under. */
annotation class PropertyName(val value: String)

/** Writes kept by the "server" until this client disconnects (FirebaseDatabase.goOffline). */
class OnDisconnect internal constructor(private val reference: DatabaseReference) {

    fun setValue(value: Any?): Task<Void> {
        reference.database.queueOnDisconnect(reference.path) { reference.setValue(value) }
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        reference.database.queueOnDisconnect(reference.path) { reference.updateChildren(update) }
        return Tasks.forResult(null)
    }

    fun cancel(): Task<Void> {
        reference.database.cancelOnDisconnect(reference.path)
        return Tasks.forResult(null)
    }
}
