// Stands in for com.google.firebase.database.Query of the Firebase Realtime Database Android SDK
// (not served here): a location with an optional key window, read from the in-memory tree.
package com.google.firebase.database

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val startKey: String? = null,
    private val lastCount: Int? = null
) {
    open val ref: DatabaseReference get() = DatabaseReference(database, path)

    fun orderByKey(): Query = Query(database, path, startKey, lastCount)

    fun startAt(value: String): Query = Query(database, path, value, lastCount)

    fun limitToLast(limit: Int): Query = Query(database, path, startKey, limit)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener =
        listener.also { database.addValueListener(this, it) }

    /** Reads the location once: the listener gets its current value and is not kept. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) = listener.onDataChange(DataSnapshot(ref, view()))

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener =
        listener.also { database.addChildListener(this, it) }

    fun removeEventListener(listener: ValueEventListener) = database.removeListener(listener)

    fun removeEventListener(listener: ChildEventListener) = database.removeListener(listener)

    /** The node at this location, its children in key order and cut to the window. */
    internal fun view(): Any? {
        val node = database.read(path)
        if (node !is Map<*, *>) return if (startKey == null && lastCount == null) node else null
        @Suppress("UNCHECKED_CAST")
        var children = (node as Map<String, Any>).entries.sortedWith(compareBy(FirebaseDatabase.keyOrder) { it.key })
        startKey?.let { start -> children = children.filter { FirebaseDatabase.keyOrder.compare(it.key, start) >= 0 } }
        lastCount?.let { children = children.takeLast(it) }
        return children.associateTo(LinkedHashMap()) { it.key to it.value }.ifEmpty { null }
    }
}
