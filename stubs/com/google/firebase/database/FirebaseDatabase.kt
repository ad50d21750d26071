// Stands in for the Firebase Realtime Database Android SDK (com.google.firebase:firebase-database),
// which is not served here. One in-memory tree per database URL, shared by every reference in this
// process: writes fire the attached listeners at once, ServerValue.TIMESTAMP resolves to the time of
// the write, and the onDisconnect operations run when this client goes offline.
package com.google.firebase.database

import com.google.firebase.FirebaseApp

class FirebaseDatabase private constructor(internal val url: String) {

    private var root: Map<String, Any>? = null
    private val valueRegistrations = mutableListOf<ValueRegistration>()
    private val childRegistrations = mutableListOf<ChildRegistration>()
    private val onDisconnectOperations = mutableListOf<Pair<List<String>, () -> Unit>>()

    /** .info is not part of the stored tree; this client is always in step with the "server". */
    private val info = mapOf("serverTimeOffset" to 0L, "connected" to true)

    fun getReference(): DatabaseReference = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    /** Drops this client's connection: the "server" runs the operations queued with onDisconnect(). */
    fun goOffline() {
        val operations = synchronized(this) {
            onDisconnectOperations.map { it.second }.also { onDisconnectOperations.clear() }
        }
        operations.forEach { it() }
    }

    /**
     * Here goOnline does nothing, and .info/connected reads true even after goOffline. In the SDK,
     * .info/connected turns false after goOffline and true again once goOnline reconnects.
     */
    fun goOnline() = Unit

    internal fun read(path: List<String>): Any? = synchronized(this) {
        if (path.firstOrNull() == ".info") return lookUp(info, path.drop(1))
        lookUp(root, path)
    }

    /** Writes every (path, value) pair as one change, then fires the listeners it concerns. */
    internal fun write(changes: List<Pair<List<String>, Any?>>) {
        val events = synchronized(this) {
            val time = System.currentTimeMillis()
            changes.forEach { (path, value) ->
                if (path.firstOrNull() == ".info") throw DatabaseException("Invalid write location: /${path.joinToString("/")}")
                @Suppress("UNCHECKED_CAST")
                root = put(root, path, normalize(value, time)) as Map<String, Any>?
            }
            collectEvents()
        }
        events.forEach { it() }
    }

    internal fun queueOnDisconnect(path: List<String>, operation: () -> Unit) = synchronized(this) {
        onDisconnectOperations.add(path to operation)
    }

    internal fun cancelOnDisconnect(path: List<String>) = synchronized(this) {
        onDisconnectOperations.removeAll { it.first.size >= path.size && it.first.subList(0, path.size) == path }
    }

    internal fun addValueListener(query: Query, listener: ValueEventListener) {
        val registration = ValueRegistration(query, listener)
        val snapshot = synchronized(this) {
            valueRegistrations.add(registration)
            registration.last = query.view()
            DataSnapshot(query.ref, registration.last)
        }
        // In this stub the first onDataChange runs on the calling thread before addValueListener
        // returns, and later writes call the listeners on the writer's thread. The SDK delivers
        // these events on the main thread.
        listener.onDataChange(snapshot)
    }

    internal fun addChildListener(query: Query, listener: ChildEventListener) {
        val registration = ChildRegistration(query, listener)
        val events = synchronized(this) {
            childRegistrations.add(registration)
            registration.changes()
        }
        events.forEach { it() }
    }

    internal fun removeListener(listener: Any) = synchronized(this) {
        valueRegistrations.removeAll { it.listener === listener }
        childRegistrations.removeAll { it.listener === listener }
    }

    private fun collectEvents(): List<() -> Unit> {
        val events = mutableListOf<() -> Unit>()
        valueRegistrations.toList().forEach { registration ->
            val view = registration.query.view()
            if (view != registration.last) {
                registration.last = view
                val snapshot = DataSnapshot(registration.query.ref, view)
                events.add { registration.listener.onDataChange(snapshot) }
            }
        }
        childRegistrations.toList().forEach { events.addAll(it.changes()) }
        return events
    }

    private class ValueRegistration(val query: Query, val listener: ValueEventListener) {
        var last: Any? = null
    }

    private class ChildRegistration(val query: Query, val listener: ChildEventListener) {
        var last: Map<String, Any> = emptyMap()

        fun changes(): List<() -> Unit> {
            val current = query.view() as? Map<String, Any> ?: emptyMap()
            val ref = query.ref
            val events = mutableListOf<() -> Unit>()
            last.keys.filter { it !in current }.forEach { key ->
                val snapshot = DataSnapshot(ref.child(key), last[key])
                events.add { listener.onChildRemoved(snapshot) }
            }
            var previous: String? = null
            current.forEach { (key, value) ->
                val snapshot = DataSnapshot(ref.child(key), value)
                val previousKey = previous
                when {
                    key !in last -> events.add { listener.onChildAdded(snapshot, previousKey) }
                    last[key] != value -> events.add { listener.onChildChanged(snapshot, previousKey) }
                }
                previous = key
            }
            last = current
            return events
        }
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        /** The database named by the default FirebaseApp's options. */
        @JvmStatic
        fun getInstance(): FirebaseDatabase {
            // Without an initialized default FirebaseApp, this stub falls back to the database for
            // an empty URL. The SDK's getInstance() throws in that case, because
            // FirebaseApp.getInstance() does.
            val url = try {
                FirebaseApp.getInstance().options.databaseUrl
            } catch (e: IllegalStateException) {
                null
            }
            return getInstance(url ?: "")
        }

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(instances) {
            instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase(url.trimEnd('/')) }
        }

        internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        /** Integer keys come first in numeric order, then the other keys as strings. */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        private fun lookUp(node: Any?, path: List<String>): Any? =
            path.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) }

        private fun put(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            val children = HashMap<String, Any>((node as? Map<*, *>)?.let {
                @Suppress("UNCHECKED_CAST")
                it as Map<String, Any>
            } ?: emptyMap())
            val child = put(children[path[0]], path.drop(1), value)
            if (child == null) children.remove(path[0]) else children[path[0]] = child
            return children.ifEmpty { null }
        }

        /** Brings a written value to the stored form: maps without empty children, longs, doubles. */
        private fun normalize(value: Any?, time: Long): Any? = when (value) {
            null -> null
            is String, is Boolean -> value
            is Double, is Float -> value.toDouble().let { if (it % 1.0 == 0.0 && it in -9.0e15..9.0e15) it.toLong() else it }
            is Number -> value.toLong()
            is Map<*, *> ->
                if (value == ServerValue.TIMESTAMP) {
                    time
                } else {
                    value.entries
                        .mapNotNull { (k, v) -> normalize(v, time)?.let { k.toString() to it } }
                        .toMap(HashMap())
                        .ifEmpty { null }
                }
            is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v }, time)
            is Array<*> -> normalize(value.toList(), time)
            else -> throw DatabaseException("Failed to parse node with class ${value.javaClass}")
        }

        /** The form the SDK hands out: maps with mostly integer keys become lists. */
        internal fun toJava(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            val indices = node.keys.map { (it as String).toIntOrNull() }
            if (indices.all { it != null && it >= 0 }) {
                val max = indices.maxOf { it!! }
                if (max < 2 * node.size) {
                    return ArrayList<Any?>((0..max).map { toJava(node[it.toString()]) })
                }
            }
            return node.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to toJava(v) }
        }
    }
}
