// Stands in for com.google.firebase.database.DataSnapshot of the Firebase Realtime Database Android
// SDK (not served here): an immutable copy of one location of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Any?) {

    val key: String? get() = ref.key

    val value: Any? get() = FirebaseDatabase.toJava(node)

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(typeIndicator: GenericTypeIndicator<T>): T? = value as T?

    fun exists(): Boolean = node != null

    fun child(path: String): DataSnapshot {
        val keys = FirebaseDatabase.splitPath(path)
        return DataSnapshot(ref.child(path), keys.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) })
    }

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.keys
            ?.map { it as String }
            ?.sortedWith(FirebaseDatabase.keyOrder)
            ?.map { child(it) }
            ?: emptyList()

    val childrenCount: Long get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L
}
