// Stand-in for Firebase Auth (a sign-in service, not served here): credentials for phone and
// e-mail-link sign-in.
package com.google.firebase.auth

abstract class AuthCredential internal constructor()

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    val smsCode: String?
) : AuthCredential() {
    override fun toString(): String = "PhoneAuthCredential(verificationId=$verificationId)"
}

/** E-mail credential; [link] is the sign-in link the app received for [email]. */
class EmailAuthCredential internal constructor(
    internal val email: String,
    internal val link: String
) : AuthCredential()

object EmailAuthProvider {
    /** The app hands the received sign-in link as the second argument. */
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential =
        EmailAuthCredential(email, password)
}
