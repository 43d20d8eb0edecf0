// Stand-in for Firebase Realtime Database: the server cannot be had, so one in-memory tree per
// process. Nodes are leaves (String, Long, Double, Boolean) or maps of child name to node; a write
// copies only the maps on its path, so older trees stay intact for comparing.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    private var root: Any? = null
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference = DatabaseReference(this, emptyList())

    internal fun write(path: List<String>, value: Any?) {
        val old = root
        root = put(old, path, normalize(value))
        // Every listener whose node now holds something different hears about it.
        for (entry in listeners.toList()) {
            val now = lookup(root, entry.first)
            if (entry in listeners && now != lookup(old, entry.first)) {
                entry.second.onDataChange(DataSnapshot(entry.first.lastOrNull(), now))
            }
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        listener.onDataChange(DataSnapshot(path.lastOrNull(), lookup(root, path)))
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        listeners.removeAll { it.first == path && it.second === listener }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = HashMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (name, child) -> children[name as String] = child }
        val child = put(children[path[0]], path.drop(1), value)
        if (child == null) children.remove(path[0]) else children[path[0]] = child
        return children.ifEmpty { null }
    }

    /**
     * Lists and plain objects throw here, while Firebase stores lists and maps objects through
     * their getters and public fields.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble().let { if (it.toLong().toDouble() == it) it.toLong() else it }
        is Map<*, *> -> value.entries
            .mapNotNull { (name, child) -> normalize(child)?.let { name.toString() to it } }
            .toMap().ifEmpty { null }
        else -> throw IllegalArgumentException("The database cannot store a ${value.javaClass.name}.")
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun lookup(node: Any?, path: List<String>): Any? =
    path.fold(node) { current, name -> (current as? Map<*, *>)?.get(name) }
