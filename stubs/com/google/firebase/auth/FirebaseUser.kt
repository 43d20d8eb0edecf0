// Stand-in for the Firebase Auth user and its profile change request, kept in memory.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    var displayName: String? = null
        private set
    var photoUrl: Uri? = null
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        // A null leaves the field unchanged here; Firebase clears a name or photo set to null.
        request.displayName?.let { displayName = it }
        request.photoUri?.let { photoUrl = it }
        return Tasks.forResult<Void>(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {

    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null

        fun setDisplayName(displayName: String?): Builder = apply { this.displayName = displayName }

        fun setPhotoUri(photoUri: Uri?): Builder = apply { this.photoUri = photoUri }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName, photoUri)
    }
}
