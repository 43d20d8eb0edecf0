// Stand-in for Firebase Dynamic Links' DynamicLink: the long link is assembled from its parts and
// the short link is the domain prefix plus a code hashed from the long link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.math.BigInteger
import java.security.MessageDigest

class DynamicLink internal constructor(val uri: Uri) {

    class AndroidParameters internal constructor(val packageName: String, val minimumVersion: Int?) {
        class Builder(private val packageName: String) {
            private var minimumVersion: Int? = null

            fun setMinimumVersion(minimumVersion: Int): Builder = apply { this.minimumVersion = minimumVersion }

            fun build(): AndroidParameters = AndroidParameters(packageName, minimumVersion)
        }
    }

    class SocialMetaTagParameters internal constructor(val title: String?, val imageUrl: Uri?) {
        class Builder {
            private var title: String? = null
            private var imageUrl: Uri? = null

            fun setTitle(title: String): Builder = apply { this.title = title }

            fun setImageUrl(imageUrl: Uri): Builder = apply { this.imageUrl = imageUrl }

            fun build(): SocialMetaTagParameters = SocialMetaTagParameters(title, imageUrl)
        }
    }

    class Builder internal constructor() {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null
        private var androidParameters: AndroidParameters? = null
        private var socialMetaTagParameters: SocialMetaTagParameters? = null
        private var longLink: Uri? = null

        fun setLink(link: Uri): Builder = apply { this.link = link }

        fun setDomainUriPrefix(domainUriPrefix: String): Builder = apply { this.domainUriPrefix = domainUriPrefix }

        fun setAndroidParameters(parameters: AndroidParameters): Builder = apply { androidParameters = parameters }

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters): Builder =
            apply { socialMetaTagParameters = parameters }

        fun setLongLink(longLink: Uri): Builder = apply { this.longLink = longLink }

        // <prefix>/?link=..&apn=..&amv=..&st=..&si=.., leaving out the parts never set.
        fun buildDynamicLink(): DynamicLink {
            var prefix = requireNotNull(domainUriPrefix) { "Set a domain URI prefix before building a link." }
            if (!prefix.contains("://")) prefix = "https://$prefix"
            val target = requireNotNull(link) { "Set the link before building a dynamic link." }
            val base = Uri.parse(prefix.trimEnd('/'))
            val builder = base.buildUpon().encodedPath((base.encodedPath ?: "") + "/")
                .appendQueryParameter("link", target.toString())
            androidParameters?.let { params ->
                builder.appendQueryParameter("apn", params.packageName)
                params.minimumVersion?.let { builder.appendQueryParameter("amv", it.toString()) }
            }
            socialMetaTagParameters?.let { social ->
                social.title?.let { builder.appendQueryParameter("st", it) }
                social.imageUrl?.let { builder.appendQueryParameter("si", it.toString()) }
            }
            return DynamicLink(builder.build())
        }

        /**
         * Completes at once with a locally hashed code; Firebase obtains the short link from its
         * server, which can fail offline.
         */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val longUri = try {
                longLink ?: buildDynamicLink().uri
            } catch (e: IllegalArgumentException) {
                return Tasks.forException(e)
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(longUri.toString().toByteArray())
            val code = BigInteger(1, digest.copyOf(8)).toString(36)
            val shortLink = Uri.Builder()
                .scheme(longUri.scheme)
                .encodedAuthority(longUri.encodedAuthority)
                .encodedPath((longUri.encodedPath ?: "").trimEnd('/') + "/" + code)
                .build()
            return Tasks.forResult(ShortDynamicLink(shortLink))
        }
    }
}
