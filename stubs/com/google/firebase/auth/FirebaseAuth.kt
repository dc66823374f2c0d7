// Stand-in for Firebase Auth (a sign-in service, not served here): phone sign-in with codes that
// are "sent" to the log, e-mail sign-in links that are "sent" to the log, and the signed-in user.
package com.google.firebase.auth

import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID

class FirebaseAuth private constructor() {

    private class PendingCode(val phoneNumber: String, val code: String)

    // verification id -> number and code sent for it
    private val pendingCodes = HashMap<String, PendingCode>()
    // phone number -> its user (one number always gets the same uid)
    private val usersByNumber = HashMap<String, FirebaseUser>()
    // oobCode -> e-mail the sign-in link was sent to
    private val sentLinks = HashMap<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential !is PhoneAuthCredential) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_CREDENTIAL", "This credential cannot be used to sign in."))
        }
        val pending = pendingCodes[credential.verificationId]
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_ID", "Unknown verification id."))
        if (credential.smsCode?.trim() != pending.code) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid."))
        }
        val user = usersByNumber.getOrPut(pending.phoneNumber) {
            FirebaseUser(this, uidForNumber(pending.phoneNumber))
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun isSignInWithEmailLink(link: String): Boolean = oobCodeOf(link) in sentLinks

    @Synchronized
    fun sendSignInLinkToEmail(email: String, actionCodeSettings: ActionCodeSettings): Task<Void> {
        val oobCode = UUID.randomUUID().toString().replace("-", "")
        val link = Uri.parse(actionCodeSettings.url).buildUpon()
            .appendQueryParameter("email", email)
            .appendQueryParameter("oobCode", oobCode)
            .build().toString()
        sentLinks[oobCode] = email
        Log.i(TAG, "Sign-in link for $email: $link")
        return Tasks.forResult(null)
    }

    /** Records a code "sent" by SMS and returns its verification id. */
    @Synchronized
    internal fun sendCode(phoneNumber: String): String {
        val verificationId = UUID.randomUUID().toString()
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        pendingCodes[verificationId] = PendingCode(phoneNumber, code)
        Log.i(TAG, "SMS to $phoneNumber: your verification code is $code")
        return verificationId
    }

    /** True when [link] is a sign-in link this stand-in sent to [email]. */
    @Synchronized
    internal fun isLinkSentTo(link: String, email: String): Boolean {
        val sentTo = sentLinks[oobCodeOf(link) ?: return false] ?: return false
        return sentTo.equals(email, ignoreCase = true)
    }

    private fun oobCodeOf(link: String): String? =
        try {
            Uri.parse(link).getQueryParameter("oobCode")
        } catch (e: RuntimeException) {
            null
        }

    private fun uidForNumber(phoneNumber: String): String =
        UUID.nameUUIDFromBytes("phone:$phoneNumber".toByteArray()).toString().replace("-", "")

    companion object {
        private const val TAG = "FirebaseAuth"
        private val random = SecureRandom()
        // Keyed by identity: FirebaseApp.equals compares only names, and a re-created default
        // app must get a fresh instance.
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
        }
    }
}
