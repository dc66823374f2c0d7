// Stand-in for Firebase Auth (a sign-in service, not served here): settings of an e-mail
// sign-in link; only the url is used, as the base of the link.
package com.google.firebase.auth

class ActionCodeSettings private constructor(internal val url: String) {

    class Builder internal constructor() {
        private var url: String? = null

        fun setUrl(url: String): Builder = apply { this.url = url }
        fun setHandleCodeInApp(status: Boolean): Builder = this
        fun setIOSBundleId(iOSBundleId: String): Builder = this
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?): Builder = this

        fun build(): ActionCodeSettings =
            ActionCodeSettings(url ?: throw IllegalArgumentException("setUrl() is required"))
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
