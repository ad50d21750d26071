// Stands in for com.google.firebase.database.DataSnapshot of the Firebase Realtime Database Android
// SDK (not served here): an immutable copy of one location of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Any?) {

    val key: String? get() = ref.key

    val value: Any? get() = FirebaseDatabase.toJava(node)

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(typeIndicator: GenericTypeIndicator<T>): T? = value as T?

    /** The value as valueType: numbers converted to the boxed type, a map set into a bean's fields by name. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val boxed = (valueType as Class<Any>).kotlin.javaObjectType as Class<T>
        if (boxed.isInstance(v)) return boxed.cast(v)
        if (v is Number) when (boxed) {
            java.lang.Long::class.java -> return v.toLong() as T
            java.lang.Integer::class.java -> return v.toInt() as T
            java.lang.Double::class.java -> return v.toDouble() as T
            java.lang.Float::class.java -> return v.toFloat() as T
        }
        if (v is Map<*, *> && !valueType.isPrimitive) return valueType.getDeclaredConstructor().newInstance().also { bean ->
            v.forEach { (key, x) ->
                val field = runCatching { valueType.getDeclaredField(key as String) }.getOrNull() ?: return@forEach
                field.isAccessible = true
                field.set(bean, if (x is Number && field.type != x.javaClass) DataSnapshot(ref, x).getValue(field.type) else x)
            }
        }
        throw DatabaseException("Failed to convert a value of type ${v.javaClass.name} to ${valueType.name}")
    }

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
