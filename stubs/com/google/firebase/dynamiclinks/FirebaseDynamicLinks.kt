// Stand-in for Firebase Dynamic Links: the real service is shut down, so links are built locally.
package com.google.firebase.dynamiclinks

import android.net.Uri

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri)
