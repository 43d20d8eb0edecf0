// Stand-in for a Firebase Realtime Database reference: a path into the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + splitPath(pathString))

    // Everything is local already, so there is nothing to keep in sync.
    fun keepSynced(keepSynced: Boolean) {}

    // Strings, numbers, Booleans and maps (which become child nodes) are stored; null removes.
    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult<Void>(null)
    }

    // The listener hears the current value at once and again after every change to this node.
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        // The listener runs synchronously here, now and inside each later write; Firebase calls
        // back asynchronously on the main thread.
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(path, listener)
    }
}
