// Stand-in for Firebase Auth (a sign-in service, not served here): the signed-in user and the
// result of a sign-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {

    /** Succeeds only for an e-mail credential whose link this stand-in sent to that e-mail. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential is EmailAuthCredential && auth.isLinkSentTo(credential.link, credential.email)) {
            return Tasks.forResult(AuthResult(this))
        }
        return Tasks.forException(FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_ACTION_CODE", "The sign-in link is invalid for this e-mail."))
    }

    override fun toString(): String = "FirebaseUser(uid=$uid)"
}

class AuthResult internal constructor(val user: FirebaseUser?)
