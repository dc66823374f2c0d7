// Stand-in for Firebase Auth (a sign-in service, not served here): phone-number verification.
// A number that is not "+" followed by digits fails; otherwise a fresh 6-digit code is written to
// the log (tag "FirebaseAuth") as the SMS would bring it. Callbacks arrive on the main thread.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor(private val auth: FirebaseAuth) {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) = verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null)

    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks,
        forceResendingToken: ForceResendingToken?
    ) {
        val handler = Handler(Looper.getMainLooper())
        if (!VALID_NUMBER.matches(phoneNumber)) {
            handler.post {
                callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The phone number \"$phoneNumber\" is invalid."))
            }
            return
        }
        val verificationId = auth.sendCode(phoneNumber)
        handler.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        private val VALID_NUMBER = Regex("\\+[0-9]+")

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = PhoneAuthProvider(FirebaseAuth.getInstance())

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)
    }
}
