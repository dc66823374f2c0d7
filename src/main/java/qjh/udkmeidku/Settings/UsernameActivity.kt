/*
 * Lets the signed-in user choose a username. onCreate prefills the field from PreferencesUtility.
 * Done queries the users collection for documents whose username array contains the entered text.
 * isClicked is shared between the click and the query's listeners and blocks a second query until
 * the first one succeeds or fails. Only when no document with another uid matches is the name
 * saved locally, merged into the user's own document, and the screen finished.
 */
package qjh.udkmeidku.Settings

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import qjh.udkmeidku.Keys.FirestoreKeys
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility

/**
 * Sets the username, stored in "um" as a one-element list so that whereArrayContains finds it.
 * A username that another user holds is refused.
 */
class UsernameActivity : AppCompatActivity() {

    /**
     * Set just before the Firestore query and cleared in both its success and failure listeners.
     */
    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_username)

        PreferencesUtility.init(this)

        supportActionBar?.title = "Username"

        val username = PreferencesUtility.username
        if (username != null) {
            findViewById<EditText>(R.id.edit_username_setup).setText(username)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                // While the lookup below runs, Done only shows a toast.
                if (isClicked) {
                    Toast.makeText(this, "Loading please wait...", Toast.LENGTH_LONG).show()
                    return true
                }

                val editText = findViewById<EditText>(R.id.edit_username_setup)
                val username = editText.text.toString()
                // Only the exact empty string is refused; a name made only of spaces passes this
                // check.
                if (username == "") {
                    Toast.makeText(this, "Username is required.", Toast.LENGTH_LONG).show()
                    return true
                }

                isClicked = true
                val uid = FirebaseAuth.getInstance().currentUser!!.uid
                val users = FirebaseFirestore.getInstance().collection(FirestoreKeys.USERS)
                users.whereArrayContains(FirestoreKeys.username, username).get()
                    .addOnSuccessListener { result ->
                        isClicked = false
                        // Any match other than my own document means the name is taken.
                        if (result.any { it.id != uid }) {
                            // isClicked is already false again and the field keeps its text, so
                            // the user can edit it and press Done to retry.
                            editText.error = "Username is taken."
                            return@addOnSuccessListener
                        }
                        PreferencesUtility.username = username
                        // SetOptions.merge keeps the document's other fields. No listener waits on
                        // this write, so finish runs before it completes, after the local
                        // preference has already been updated.
                        users.document(uid).set(mapOf(FirestoreKeys.username to listOf(username)), SetOptions.merge())
                        finish()
                    }
                    .addOnFailureListener {
                        isClicked = false
                        Toast.makeText(this, "Please try again", Toast.LENGTH_LONG).show()
                    }
                // true is returned at once; the result of the lookup arrives later in the
                // listeners.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
