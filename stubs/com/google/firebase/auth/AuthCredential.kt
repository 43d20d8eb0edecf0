// Stand-in for Firebase Auth credentials: a provider name and the token it handed out.
package com.google.firebase.auth

class AuthCredential internal constructor(val provider: String, internal val token: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        // Keeps only one token; Google's credential keeps both.
        val token = requireNotNull(idToken ?: accessToken) { "A Google credential needs an ID token or an access token." }
        return AuthCredential("google.com", token)
    }
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}
