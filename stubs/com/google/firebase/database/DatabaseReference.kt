// Stands in for com.google.firebase.database.DatabaseReference of the Firebase Realtime Database
// Android SDK (not served here): writes, push ids, transactions and onDisconnect on the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    val key: String? get() = path.lastOrNull()

    override val ref: DatabaseReference get() = this

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + FirebaseDatabase.splitPath(pathString))

    fun push(): DatabaseReference = child(PushId.next())

    fun setValue(value: Any?): Task<Void> = complete { database.write(listOf(path to value)) }

    fun removeValue(): Task<Void> = setValue(null)

    fun updateChildren(update: Map<String, Any?>): Task<Void> = complete {
        database.write(update.map { (key, value) -> path + FirebaseDatabase.splitPath(key) to value })
    }

    fun onDisconnect(): OnDisconnect = OnDisconnect(this)

    /**
     * Runs the handler on the current value and stores the result if the handler commits. Nothing
     * else writes between the read and the write.
     */
    fun runTransaction(handler: Transaction.Handler) {
        var error: DatabaseError? = null
        val result = synchronized(database) {
            val data = MutableData(FirebaseDatabase.toJava(database.read(path)))
            try {
                handler.doTransaction(data).also { if (it.isSuccess) database.write(listOf(path to data.value)) }
            } catch (e: Exception) {
                error = DatabaseError.fromException(e)
                Transaction.abort()
            }
        }
        handler.onComplete(error, result.isSuccess, DataSnapshot(this, database.read(path)))
    }

    override fun toString(): String = database.url + "/" + path.joinToString("/")

    private fun complete(write: () -> Unit): Task<Void> = try {
        write()
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

/** Chronological keys: 8 characters of time, then 12 of a counter, in an alphabet that sorts as ASCII. */
private object PushId {
    private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private var counter = 0L

    @Synchronized
    fun next(): String = encode(System.currentTimeMillis(), 8) + encode(counter++, 12)

    private fun encode(number: Long, length: Int): String {
        var rest = number
        val chars = CharArray(length)
        for (i in length - 1 downTo 0) {
            chars[i] = CHARS[(rest % 64).toInt()]
            rest /= 64
        }
        return String(chars)
    }
}
