/*
 * Lets the user verify or remove a student email from a settings screen, with the Done menu action
 * driving both paths. onCreate loads PreferencesUtility, and when a stored email is marked
 * verified it hides the input and shows the verified status. onPrepareOptionsMenu swaps the Done
 * icon in that same state. onOptionsItemSelected then branches: a verified user is asked to
 * confirm removal, which deletes Firestore data and clears the stored preferences, while an
 * unverified user's input is checked and a Firebase sign-in link is emailed. The show* helpers
 * share one status TextView, so each sets its visibility, color and text together.
 */
package qjh.udkmeidku.Settings

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.android.synthetic.main.activity_email_verification.*

import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility

class EmailVerificationActivity : AppCompatActivity() {
    /**
     * While this is true, Done only shows a wait toast and sends nothing; nothing in this class
     * sets it.
     */
    var isClicked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verification)

        // Must run before any PreferencesUtility read, both below and in the menu callbacks.
        PreferencesUtility.init(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Verification"

        val email = PreferencesUtility.student_email
        // Both a stored email and the verified flag are required; a stored email with is_verified
        // false leaves the input visible so another link can be sent.
        if (email != null && PreferencesUtility.is_verified) {
            email_verification_edittext.setText(email)
            email_verification_edittext.visibility = View.GONE
            showEmailVerified()
            email_verification_instruction.visibility = View.GONE
        }
    }

    /**
     * Handle back button view on toolbar. But Android system back button still exist. (Finish Activity)
     */
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation acts like the system back press, which finishes this activity.
        onBackPressed()
        return true
    }

    /**
     * Initialise the menu options
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }


    /**
     * Runs before the menu is shown; in the verified state the Done item gets the remove icon,
     * because the same action then removes verification. The superclass result is returned so the
     * menu still displays.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            val item = menu.findItem(R.id.action_done)
            if (item != null && PreferencesUtility.is_verified) {
                item.icon = ContextCompat.getDrawable(this, R.drawable.ic_action_remove)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Handles onClick events for the menu options (Done button)
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_done -> {
                // In the verified state Done means removal, so a confirmation dialog comes before
                // any deletion.
                if (PreferencesUtility.is_verified) {
                    // Verify if user wants to remove the student email verification ...
                    val builder = AlertDialog.Builder(this)
                    builder.apply {
                        setTitle("Remove Verification")
                        setMessage("You are unable to connect with your school mates in explore. Are you sure?")
                        // Both Firestore writes are started without waiting for or checking their
                        // results; the local preferences are cleared and the activity finishes
                        // straight away. currentUser!! throws if no user is signed in.
                        setPositiveButton("yes") { _, _ ->
                            FirebaseFirestore.getInstance().collection("NTU2")
                                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                    .delete()
                            // Only the two named fields are deleted; the rest of this document
                            // stays.
                            FirebaseFirestore.getInstance().collection("U")
                                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                    .update(mapOf<String, Any>(
                                            "veri" to FieldValue.delete(),
                                            "emex" to FieldValue.delete()
                                    ))
                            // Clearing both values makes the next launch show the input again and
                            // leaves the menu with its default icon.
                            PreferencesUtility.student_email = null
                            PreferencesUtility.is_verified = false

                            finish()
                        }
                        setNeutralButton("Cancel") { _, _ -> }
                    }
                    val dialog = builder.create()
                    dialog.show()
                    return true
                }

                if (isClicked) {
                    Toast.makeText(this, "Loading please wait...", Toast.LENGTH_LONG).show()
                    return true
                }

                val email: String = email_verification_edittext.text.toString()
                if (email.substringAfter("@") == "ntu.edu.sg") {
                    val builder = AlertDialog.Builder(this)
                    builder.apply {
                        setTitle("NTU staff is currently not supported in this app")
                        setMessage("Your email extension is not the student format. The student email extension format is e.ntu.edu.sg")
                        setCancelable(true)
                    }
                    val dialog = builder.create()
                    dialog.show()
                    return true
                }
                // Uses the platform email pattern; an address that fails it only sets an error on
                // the input field.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // The status shows "Sending..." before the asynchronous call starts.
                    showEmailSending()
                    // Send the link to the user
                    val actionCodeSettings: ActionCodeSettings = ActionCodeSettings.newBuilder()
                            .setUrl("https://app.example/welcome")
                            .setHandleCodeInApp(true) // This must be set to true
                            .setIOSBundleId("QJH.udkmeidku")
                            .setAndroidPackageName(
                                    "qjh.udkmeidku",
                                    false,
                                    "16"
                            )
                            .build()
                    // The email is stored only once sending succeeds, so a failed attempt does not
                    // overwrite an earlier stored address; is_verified is not changed here.
                    FirebaseAuth.getInstance()
                            .sendSignInLinkToEmail(email, actionCodeSettings)
                            .addOnCompleteListener { task: Task<Void> ->
                                if (task.isSuccessful) {
                                    Log.d(TAG, "Email sent.")
                                    showEmailSent()

                                    // Remember the email the link was sent to
                                    PreferencesUtility.student_email = email
                                } else {
                                    showVerificationFail()
                                }
                            }
                            .addOnFailureListener {
                                showVerificationFail()
                            }
                } else {
                    email_verification_edittext.error = "Invalid email address"
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /***** Indicate to user the status of Email Verification *****/

    fun showVerificationFail() {
        // Indicate to user that the emailLink sending failed
        email_verification_info.visibility = View.VISIBLE
        email_verification_info.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_red))
        email_verification_info.text = "Sending email link failed."
    }

    fun showEmailSending() {
        email_verification_info.visibility = View.VISIBLE
        email_verification_info.setTextColor(Color.BLACK)
        email_verification_info.text = "Sending..."
    }

    fun showEmailSent() {
        email_verification_info.visibility = View.VISIBLE
        email_verification_info.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_green))
        email_verification_info.text = "Email link sent."
    }

    /**
     * Also hides the instruction text; onCreate uses this for an already verified user.
     */
    fun showEmailVerified() {
        email_verification_info.visibility = View.VISIBLE
        email_verification_info.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_green))
        email_verification_info.text = "Your student email is verified."
        email_verification_instruction.visibility = View.GONE
    }

    companion object {
        /**
         * Log tag used for the send-success message.
         */
        const val TAG = "EmailVerification"
    }
}
