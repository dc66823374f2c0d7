/*
 * Signs a user in with a phone number through Firebase Auth, then copies that user's cloud data
 * into local preferences and Room tables before the activity finishes. Button clicks start, verify
 * or resend a code, PhoneAuthProvider answers through the callbacks object built in onCreate, and
 * every outcome goes to one updateUI method keyed by the STATE_* constants. The sign-in success
 * state reads the user document in collection "U" and writes the device token back. It then starts
 * four independent Firestore reads (contacts, conversations, the NTU2 document and blocks) whose
 * listeners share one counter, and the activity finishes when that counter reaches four. onCreate
 * has to run before onStart or any click, because auth, callbacks and the DAOs are lateinit.
 */
package qjh.udkmeidku.Activity.Login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.Activity.Block.Blocks
import qjh.udkmeidku.Activity.Block.BlocksDao
import qjh.udkmeidku.Contacts.Contacts
import qjh.udkmeidku.Contacts.ContactsDao
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationDao
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.Enums.EnumsConversation
import qjh.udkmeidku.Enums.EnumsDevice
import qjh.udkmeidku.R
import qjh.udkmeidku.Settings.SetupActivity
import qjh.udkmeidku.Utility.PreferencesUtility

/**
 * A single onClick dispatches all four buttons by view id. The only way out is finish(), because
 * back presses are swallowed.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate. onStart reads currentUser from it, and the default argument of
     * updateUI reads it too.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Built in onCreate and passed to every verifyPhoneNumber call, so it must exist before either
     * start or resend runs.
     */
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * Replaced only in onCodeSent and read by the verify button. It is not written to the saved
     * instance state.
     */
    private var storedVerificationId: String = ""
    /**
     * Written only in onCodeSent, and handed to resendVerificationCode by the resend button.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Used for the user document and the four sync reads; the token writes fetch
     * FirebaseFirestore.getInstance() again instead.
     */
    val db = FirebaseFirestore.getInstance()
    /**
     * The three DAOs are filled in onCreate and used only inside GlobalScope coroutines during the
     * sync.
     */
    private lateinit var contactsDao: ContactsDao
    private lateinit var blocksDao: BlocksDao
    private lateinit var conversationDao: ConversationDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must come first, because the sync in updateUI reads and writes PreferencesUtility
        // fields.
        PreferencesUtility.init(this)

        // Restore instance state
        if (savedInstanceState != null) {
            // Called here by hand so that verificationInProgress and the country are restored
            // before onStart checks them; the framework's own call to onRestoreInstanceState comes
            // after onStart.
            onRestoreInstanceState(savedInstanceState)
        }

        // creating daos for contacts, blocks and conversations
        contactsDao = ContactsRoomDatabase.getDatabase(applicationContext).contactsDao()
        blocksDao = BlockRoomDatabase.getDatabase(applicationContext).blockDao()
        conversationDao = ConversationRoomDatabase.getDatabase(applicationContext).conversationDao()

        // Assign click listeners
        buttonStartVerification.setOnClickListener(this)
        buttonVerifyPhone.setOnClickListener(this)
        buttonResend.setOnClickListener(this)
        signOutButton.setOnClickListener(this)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

        // All three callbacks end in updateUI. Only onVerificationCompleted continues to a
        // Firebase sign-in.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {

                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verificaiton without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:$credential")
                // Cleared so that an onStart after recreation does not send a second verification
                // request.
                verificationInProgress = false

                // Passes the credential but no user, so updateUI shows the signed-out layout with
                // every input disabled until the sign-in below completes.
                updateUI(STATE_VERIFY_SUCCESS, credential)

                // Update the UI and attempt sign in with the phone credential
                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e)
                verificationInProgress = false

                // Only these two exception types get a specific message. Any other failure reaches
                // the generic STATE_VERIFY_FAILED text alone.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    timer.cancel()
                    // Setting an error shows it on the phone field. The timer was cancelled just
                    // above so the countdown stops writing into detail.
                    fieldPhoneNumber.setError("Invalid phone number.")
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                        Snackbar.LENGTH_SHORT).show()
                }

                // Show a message and update the UI
                updateUI(STATE_VERIFY_FAILED)
            }

            // Arrives when an SMS went out but the code could not be confirmed automatically, so
            // the user has to type it.
            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken) { // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:$verificationId")

                // Save verification ID and resending token so we can use them later
                storedVerificationId = verificationId
                // Kept so that the resend button can ask for another SMS on the same verification.
                resendToken = token

                // Update UI
                updateUI(STATE_CODE_SENT)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        // With a signed-in user this goes straight to STATE_SIGNIN_SUCCESS, so returning to this
        // screen while signed in starts the sync again.
        updateUI(currentUser)

        // Restarts phone verification that was in progress when the state was saved, with the
        // selected country code and the number still in the field.
        if (verificationInProgress && validatePhoneNumber()) {
            startPhoneNumberVerification(ccp.selectedCountryCodeWithPlus + fieldPhoneNumber.text.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag and the picked country are saved (the picker keeps no state of its own); the
        // verification id and resend token are not.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
        // The name code (a region code, not the dialling prefix) is what setCountryForNameCode
        // takes back on restore.
        outState.putString(KEY_COUNTRY, ccp.selectedCountryNameCode)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
        // A missing key gives null, and the picker then keeps whatever country it already shows.
        savedInstanceState.getString(KEY_COUNTRY)?.let { ccp.setCountryForNameCode(it) }
    }

    /**
     * The 60-second timeout matches the 60000 ms CountDownTimer that the click handlers start next
     * to it. Results come back through callbacks, bound to this activity.
     */
    private fun startPhoneNumberVerification(phoneNumber: String) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,      // Phone number to verify
            60L,              // Timeout duration
            TimeUnit.SECONDS, // Unit of timeout
            this,             // Activity (for callback binding)
            callbacks)        // OnVerificationStateChangedCallbacks

        // Set right after the request so that a state save during the wait records it and onStart
        // can restart it.
        verificationInProgress = true
    }

    /**
     * Builds a credential from the stored verification id and the typed code, and signs in exactly
     * as auto-verification does.
     */
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Same request as startPhoneNumberVerification plus the resend token. Unlike that method, it
     * does not touch verificationInProgress.
     */
    private fun resendVerificationCode(phoneNumber: String, token: PhoneAuthProvider.ForceResendingToken?) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,      // Phone number to verify
            60L,              // Timeout duration
            TimeUnit.SECONDS, // Unit of timeout
            this,             // Activity (for callback binding)
            callbacks,        // OnVerificationStateChangedCallbacks
            token)            // ForceResendingToken from callbacks
    }


    /**
     * The completion listener is scoped to this activity, so it is dropped if the activity stops
     * before the task completes.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")

                    // Passes the user from the result explicitly rather than relying on the
                    // default auth.currentUser.
                    val user = task.result?.user
                    updateUI(STATE_SIGNIN_SUCCESS, user)
                } else {
                    // Sign in failed, display a message and update the UI
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    // Only an invalid-credential error marks the code field. All failures show the
                    // sign-in-failed status.
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                        fieldVerificationCode.setError("Invalid code.")
                    }
                    updateUI(STATE_SIGNIN_FAILED)
                }
            }
    }

    /**
     * After signing out, STATE_INITIALIZED plus a null currentUser brings back the phone fields
     * and the signed-out status.
     */
    private fun signOut() {
        auth.signOut()
        updateUI(STATE_INITIALIZED)
    }

    /**
     * Chooses the state from the user: null gives STATE_INITIALIZED and shows the phone fields,
     * anything else runs the sign-in success path.
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            updateUI(STATE_SIGNIN_SUCCESS, user)
        } else {
            updateUI(STATE_INITIALIZED)
        }
    }

    /**
     * Used only by onVerificationCompleted. It passes user as null on purpose so that the tail of
     * updateUI shows the signed-out layout.
     */
    private fun updateUI(
        uiState: Int,
        cred: PhoneAuthCredential) {
        updateUI(uiState, null, cred)
    }

    /**
     * The when block sets enabled inputs and texts for one state, and the code after it always
     * sets the layout from whether user is null. Calls that omit user, such as
     * updateUI(STATE_CODE_SENT), take auth.currentUser.
     */
    private fun updateUI(
        uiState: Int,
        user: FirebaseUser? = auth.currentUser,
        cred: PhoneAuthCredential? = null) {
        when (uiState) {
            STATE_INITIALIZED -> {
                // Initialized state, show only the phone number field and start button
                enableViews(buttonStartVerification, fieldPhoneNumber)
                disableViews(buttonVerifyPhone, buttonResend, fieldVerificationCode)
                // Clears any countdown or failure text left in detail.
                detail.text = null
            }
            STATE_CODE_SENT -> {
                // Code sent state, show the verification field
                enableViews(buttonVerifyPhone, buttonResend, fieldPhoneNumber, fieldVerificationCode)
                disableViews(buttonStartVerification)

                // Moves focus so the user can type the SMS code straight away.
                fieldVerificationCode.requestFocus()
            }
            STATE_VERIFY_FAILED -> {
                // Stops the countdown before detail gets the failure text, so a later tick cannot
                // overwrite it.
                timer.cancel()
                // Verification has failed, show all options
                enableViews(buttonStartVerification, buttonVerifyPhone, buttonResend,
                    fieldPhoneNumber, fieldVerificationCode)
                // Every input is enabled here, so the user can retry with a new number, resend, or
                // type a code.
                detail.setText(R.string.status_verification_failed)
            }
            STATE_VERIFY_SUCCESS -> {
                // Verification has succeeded, proceed to firebase sign in
                disableViews(buttonStartVerification, buttonVerifyPhone, buttonResend,
                    fieldPhoneNumber, fieldVerificationCode)

                // Set the verification text based on the credential
                if (cred != null) {
                    // smsCode is null when the number was verified instantly without an SMS, and
                    // then a fixed string is shown instead.
                    if (cred.smsCode != null) {
                        fieldVerificationCode.setText(cred.smsCode)
                    } else {
                        fieldVerificationCode.setText(R.string.instant_validation)
                    }
                }
            }
            STATE_SIGNIN_FAILED ->
                {
                    timer.cancel()
                    // Auto-verification disabled every input, so all options show again here.
                    enableViews(buttonStartVerification, buttonVerifyPhone, buttonResend,
                        fieldPhoneNumber, fieldVerificationCode)
                    detail.setText(R.string.status_sign_in_failed)
                }

            STATE_SIGNIN_SUCCESS -> {
                timer.cancel()
                status.setText(R.string.signed_in)
                // Shown while the Firestore reads below run. The sync listeners then overwrite it
                // with their own progress lines.
                detail.setText("Please wait...")

                // The uid keys the user document and every sync path below.
                val uid = user!!.uid

                Log.d(TAG, "Login in with uid: " + uid)

                // Set before any read, so the same result code is in place whichever finish() call
                // ends the activity.
                setResult(9)

                // The success listener updates the device token and then syncs. On failure only a
                // toast is shown and the activity stays open.
                db.collection("U").document(uid)
                    .get()
                    .addOnSuccessListener { document ->
                        status.setText("Do not close your application")

                        //UPDATE DEVICE TOKEN
                        FirebaseInstanceId.getInstance().instanceId
                            .addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    // Without a token, only uid and dev are merged into the user
                                    // document. The return below skips the dt write.
                                    Log.w(TAG, "getInstanceId failed", task.exception)
                                    FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid)
                                        .set(mapOf(
                                            "uid" to auth.currentUser!!.uid,
                                            "dev" to EnumsDevice.ANDROID.type
                                        ), SetOptions.merge())
                                    // Leaves only the completion listener. The failure listener
                                    // added below also runs for a failed task, so this two-field
                                    // merge is issued twice in that case.
                                    return@OnCompleteListener
                                }

                                // Get new Instance ID token
                                val token = task.result?.token

                                // Typed Any? so that a null token can still be put under dt.
                                val updateData = mapOf<String, Any?>(
                                    "dt" to token,
                                    "uid" to auth.currentUser!!.uid,
                                    "dev" to EnumsDevice.ANDROID.type
                                )

                                // The merge writes only these keys, so other fields of the user
                                // document, such as pnn or um, stay as they are.
                                FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid)
                                    .set(updateData, SetOptions.merge())

                                // Set as soon as the write is issued; nothing waits for it to
                                // complete.
                                PreferencesUtility.device_token = true

                                // A null token leads to one more merge of uid and dev after the
                                // write above, which already sent dt as null.
                                if (token == null) {
                                    FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid)
                                        .set(mapOf(
                                            "uid" to auth.currentUser!!.uid,
                                            "dev" to EnumsDevice.ANDROID.type
                                        ), SetOptions.merge())
                                }
                            }).addOnFailureListener {
                                // Runs for a failed token task, alongside the non-successful
                                // branch of the completion listener above.
                                FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid)
                                    .set(mapOf(
                                            "uid" to auth.currentUser!!.uid,
                                            "dev" to EnumsDevice.ANDROID.type
                                    ), SetOptions.merge())
                            }

                        // The token work runs independently of this branch. An existing user
                        // document leads to the sync, and a missing one to setup.
                        if (document.exists()) {
                            Log.d(TAG, "DocumentSnapshot data: " + document.data)

                            // Each string is copied only when present. A missing field leaves the
                            // stored preference as it was.
                            document.getString("pnn")?.let {
                                PreferencesUtility.profile_name = it
                            }

                            document.getString("pbio")?.let {
                                PreferencesUtility.profile_bio = it
                            }

                            // The veri string becomes student_email and sets is_verified to true.
                            // Nothing here ever sets it back to false.
                            document.getString("veri")?.let {
                                PreferencesUtility.student_email = it
                                PreferencesUtility.is_verified = true

                            }

                            // A missing or non-list um gives null, and only element 0 is used:
                            // ["x", "y"] stores "x" as username.
                            val umArr = document.get("um") as? ArrayList<*>

                            umArr?.let {
                                if (umArr.size != 0) {
                                    val username = umArr[0].toString()
                                    PreferencesUtility.username = username
                                }
                            }

                            // Same rule for u0: the first element's string becomes image_url.
                            val u0Arr = document.get("u0") as? ArrayList<*>

                            u0Arr?.let {
                                if (u0Arr.size != 0) {
                                    val imageUrl = u0Arr[0].toString()
                                    PreferencesUtility.image_url = imageUrl
                                }
                            }

                            // Shared by the four read listeners below. Each listener adds one on
                            // success or failure, and the call that brings it to four finishes the
                            // activity. For example, contacts success, conversations failure, NTU2
                            // success and blocks success count 1, 2, 3, 4, and the fourth
                            // finishes. The listeners run on the main thread, so the increments do
                            // not interleave.
                            var counter = 0
                            // Equals the number of reads started below; adding or removing a read
                            // means changing this too.
                            val total_counts = 4

                            //Copy existing contacts to new device
                            db.collection("U").document(uid).collection("CT")
                                .get()
                                .addOnSuccessListener { result ->
                                    detail.setText("Loading contacts...")

                                    // This loop variable shadows the outer user document inside
                                    // the loop.
                                    for (document in result) {

                                        val fromId = document.getString("uid")
                                        val contactName = document.getString("name")
                                        val contactUsername = document.getString("um")
                                        val contactPhoto = document.getString("u")

                                        // Entries without uid, name or um are skipped. The photo u
                                        // may be null.
                                        if (fromId != null && contactName != null && contactUsername != null) {
                                            val contact = Contacts(fromId, contactName, contactUsername, contactPhoto, null, false)
                                            // Inserts run off the main thread and are not awaited,
                                            // so finish() can happen before they complete.
                                            // GlobalScope is not tied to the activity, so they
                                            // keep running.
                                            GlobalScope.launch {
                                                contactsDao.insert(contact)
                                            }
                                        }
                                    }

                                    // Counted after the loop has only launched the inserts.
                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }
                                .addOnFailureListener {
                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }

                            //Copy convo to new device
                            db.collection("U").document(uid).collection("CONVO")
                                .get()
                                .addOnSuccessListener { result ->
                                    detail.setText("Loading conversations...")

                                    for (document in result) {

                                        val fromId = document.getString("uid")
                                        val fromUsername = document.getString("um")
                                        val fromPhoto = document.getString("u")
                                        // A missing ty falls back to the NORMAL conversation type,
                                        // and a missing t below falls back to the current time.
                                        val conversationType =
                                            document.getLong("ty")?.toInt()
                                                ?: EnumsConversation.NORMAL.type
                                        val timestamp = document.getTimestamp("t") ?: Timestamp.now()

                                        if (fromId != null && fromUsername != null) {
                                            // Converts to epoch milliseconds. For example, 12
                                            // seconds and 345678901 nanoseconds give 12000 + 345 =
                                            // 12345 ms, and the integer division drops anything
                                            // below a millisecond.
                                            val timestampInMS =
                                                (timestamp.seconds * 1000) + (timestamp.nanoseconds / 1000000)

                                            // Only the id, type, photo, username and time come
                                            // from the document. The other fields get fixed nulls,
                                            // false and 0.
                                            val convo = Conversation(
                                                fromId,
                                                conversationType,
                                                null,
                                                fromPhoto,
                                                null,
                                                fromUsername,
                                                timestampInMS,
                                                false,
                                                null,
                                                0
                                            )
                                            GlobalScope.launch {
                                                conversationDao.insert(convo)
                                            }
                                        }
                                    }

                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }
                                .addOnFailureListener {
                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }

                            // Sync explore
                            db.collection("NTU2")
                                .document(uid)
                                .get()
                                .addOnSuccessListener { document ->
                                    detail.setText("Loading Explore post...")

                                    // A get() that succeeds still returns a snapshot when no NTU2
                                    // document exists. getString then yields null, so both post
                                    // fields are stored as null.
                                    if (document != null) {
                                        PreferencesUtility.post_title = document.getString("pt")
                                        PreferencesUtility.post_description = document.getString("pb")
                                    }

                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }
                                .addOnFailureListener {
                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }

                            //Sync blocks
                            db.collection("U").document(uid)
                                .collection("BL")
                                .get()
                                .addOnSuccessListener {documents ->
                                    detail.setText("Loading blocks...")

                                    // Same shape as the contacts loop, but each entry becomes a
                                    // Blocks row with a millisecond timestamp.
                                    for (document in documents) {

                                        val fromId = document.getString("uid")
                                        val contactName = document.getString("name")
                                        val contactUsername = document.getString("um")
                                        val timestamp = document.getTimestamp("t") ?: Timestamp.now()

                                        // Entries without uid, name or um are skipped, so no
                                        // Blocks row ever lacks them.
                                        if (fromId != null && contactName != null && contactUsername != null) {
                                            val timestampInMS =
                                                (timestamp.seconds * 1000) + (timestamp.nanoseconds / 1000000)
                                            val block = Blocks(fromId, contactName, timestampInMS, contactUsername)
                                            GlobalScope.launch {
                                                blocksDao.insert(block)
                                            }
                                        }
                                    }

                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }
                                .addOnFailureListener {
                                    counter++

                                    if (counter == total_counts) {
                                        finish()
                                    }
                                }
                        } else {
                            // Reached only when the user document does not exist.
                            Log.d(TAG, "No such document")
                            // With no user document, setup opens only when no profile name is
                            // stored locally. There is nothing to sync, so this activity finishes.
                            if (PreferencesUtility.profile_name == null) {
                                startActivity(Intent(this, SetupActivity::class.java))
                            }
                            finish()
                        }
                    }
                    .addOnFailureListener { exception ->
                        Toast.makeText(applicationContext, "Please try again", Toast.LENGTH_LONG).show()
                        Log.d(TAG, "get failed with ", exception)
                    }
            }
        }

        // Runs after every state, so the layout always follows the user value, either passed in or
        // taken from auth.currentUser.
        if (user == null) {
            // Signed out
            phoneAuthFields.visibility = View.VISIBLE
            signedInButtons.visibility = View.GONE

            status.setText(R.string.signed_out)
        } else {
            // Signed in
            phoneAuthFields.visibility = View.GONE
            signedInButtons.visibility = View.VISIBLE

            // Fields disabled by earlier states are re-enabled and emptied, so they start blank if
            // the user signs out later.
            enableViews(fieldPhoneNumber, fieldVerificationCode)
            fieldPhoneNumber.text = null
            fieldVerificationCode.text = null
        }
    }

    /**
     * Only checks for an empty field. Any non-empty text counts as valid here, and Firebase
     * reports bad formats through onVerificationFailed.
     */
    private fun validatePhoneNumber(): Boolean {
        // Only the typed digits are checked: the country code prefixed to them for verification
        // is no number by itself.
        if (TextUtils.isEmpty(fieldPhoneNumber.text.toString())) {
            fieldPhoneNumber.setError("Invalid phone number.")
            return false
        }

        return true
    }

    /**
     * Both helpers take any number of views. Calling one with no views does nothing.
     */
    private fun enableViews(vararg views: View) {
        for (v in views) {
            v.isEnabled = true
        }
    }

    private fun disableViews(vararg views: View) {
        for (v in views) {
            v.isEnabled = false
        }
    }

    /**
     * Counts down 60 seconds in one-second ticks. It is created with the activity and is started
     * only by the start and resend buttons.
     */
    val timer = object: CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left: 45000 ms remaining shows "45".
            detail!!.setText((millisUntilFinished / 1000).toInt().toString())
        }

        // Left in detail after the 60 seconds unless a later state replaces the text.
        override fun onFinish() {
            detail!!.setText("Resent to try again.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled so that no tick writes to the views of a destroyed activity.
        timer.cancel()
    }

    /**
     * Each branch is matched on the clicked view's id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonStartVerification -> {
                if (!validatePhoneNumber()) {
                    return
                }

                // The number is the picker's prefix plus the typed digits, for example "+1" and
                // "5550100" give "+15550100".
                val code = ccp.selectedCountryCodeWithPlus
                val num = code + fieldPhoneNumber.text.toString()
                startPhoneNumberVerification(num)

                //Timer(60 seconds)
                timer.cancel()
                timer.start()
            }
            R.id.buttonVerifyPhone -> {
                // An empty code is rejected here before any credential is built.
                val code = fieldVerificationCode.text.toString()
                if (TextUtils.isEmpty(code)) {
                    fieldVerificationCode.setError("Cannot be empty.")
                    return
                }

                // Uses the id from the latest onCodeSent.
                verifyPhoneNumberWithCode(storedVerificationId, code)
            }
            R.id.buttonResend -> {
                if (!validatePhoneNumber()) {
                    return
                }

                val code = ccp.selectedCountryCodeWithPlus
                val num = code + fieldPhoneNumber.text.toString()
                // resendToken is only set in onCodeSent. Before any code was sent it is null, and
                // the request is a plain new verification.
                resendVerificationCode(num, resendToken)

                // Resending restarts the same 60-second countdown as the start button.
                timer.cancel()
                timer.start()
            }
            // signOut() also brings the UI back to STATE_INITIALIZED.
            R.id.signOutButton -> signOut()
        }
    }

    /**
     * Leaving the empty override in place blocks back navigation, so this screen closes only
     * through finish().
     */
    override fun onBackPressed() {
        // dont allow back
    }

    /**
     * TAG and the bundle keys are private to this class.
     */
    companion object {
        private const val TAG = "PhoneAuthActivity"

        /**
         * These keys pair the writes in onSaveInstanceState with the reads in
         * onRestoreInstanceState.
         */
        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
        private const val KEY_COUNTRY = "key_country"

        /**
         * These state ids are compared only in updateUI's when block, so each value must stay
         * unique.
         */
        private const val STATE_INITIALIZED = 1
        private const val STATE_CODE_SENT = 2
        private const val STATE_VERIFY_FAILED = 3
        private const val STATE_VERIFY_SUCCESS = 4
        private const val STATE_SIGNIN_FAILED = 5
        private const val STATE_SIGNIN_SUCCESS = 6
    }

    /**
     * Set true only by startPhoneNumberVerification, and set false by the completed and failed
     * callbacks. Saved and restored across recreation, and checked in onStart.
     */
    private var verificationInProgress = false
}
