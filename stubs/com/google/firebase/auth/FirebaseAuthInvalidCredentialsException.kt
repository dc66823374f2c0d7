// Stand-in for Firebase Auth (a sign-in service, not served here): the error for a bad phone
// number, verification code or sign-in link.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) :
    FirebaseException(message)
