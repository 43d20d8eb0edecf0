// Stand-in for Firebase Auth: a plain in-memory sign-in service; the real SDK is not served.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String)

    private val emailAccounts = HashMap<String, Account>()
    private val credentialAccounts = HashMap<String, FirebaseUser>()
    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    // Like the real SDK, listeners hear about the state on the main thread, right after they are
    // added and after every sign-in or sign-out; a listener removed meanwhile is skipped.
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        announce(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * Accepts any email text and password; Firebase rejects malformed addresses and passwords
     * under six characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in emailAccounts) return fail("The email address is already in use by another account.")
        val user = FirebaseUser(newUid(), email)
        emailAccounts[key] = Account(user, password)
        return signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = emailAccounts[email.lowercase()]
            ?: return fail("There is no account with this email address.")
        if (account.password != password) return fail("The password is wrong for this email address.")
        return signIn(account.user)
    }

    // The token stands for the account: the first use of a token makes its account.
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Firebase matches the provider's account, not the token, so a fresh token there reaches
        // the same user.
        val user = credentialAccounts.getOrPut("${credential.provider}:${credential.token}") {
            FirebaseUser(newUid(), null)
        }
        return signIn(user)
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { announce(it) }
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        listeners.forEach { announce(it) }
        return Tasks.forResult(AuthResult(user))
    }

    private fun announce(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (listener in listeners) listener.onAuthStateChanged(this)
        }
    }

    /**
     * Firebase fails with subclasses like FirebaseAuthUserCollisionException; here every failure
     * is a plain FirebaseAuthException.
     */
    private fun fail(message: String): Task<AuthResult> =
        Tasks.forException(FirebaseAuthException(message))

    private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
