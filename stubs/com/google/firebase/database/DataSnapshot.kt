// Stand-in for Firebase Realtime Database snapshots, listeners and errors over the in-memory tree.
package com.google.firebase.database

// value is a leaf, a Map for a subtree, or null when nothing is stored here.
class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    fun exists(): Boolean = value != null

    fun child(path: String): DataSnapshot {
        val names = splitPath(path)
        return DataSnapshot(names.lastOrNull() ?: key, lookup(value, names))
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val code: Int, val message: String)
