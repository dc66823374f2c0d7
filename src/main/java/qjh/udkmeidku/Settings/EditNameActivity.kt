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
 * Lets the signed-in user change the profile name, prefilled from PreferencesUtility. Done rejects
 * an empty name, then stores the name in preferences and merges it into the user's Firestore
 * document before closing. The class is open, so subclasses inherit this flow.
 */
open class EditNameActivity : AppCompatActivity() {

    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_name)

        // This has to run before profile_name is read below.
        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        supportActionBar?.title = "Edit name"

        val profile_name = PreferencesUtility.profile_name
        if (profile_name != null) {
            findViewById<EditText>(R.id.edit_name_setup).setText(profile_name)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                // While isClicked is true, Done only shows a toast and leaves the screen open.
                if (isClicked) {
                    Toast.makeText(this, "Loading please wait...", Toast.LENGTH_LONG).show()
                    return true
                }

                // Only the exact empty string is rejected, so a name of spaces such as "  " passes
                // and is saved as typed.
                if (findViewById<EditText>(R.id.edit_name_setup).text.toString() == "") {
                    Toast.makeText(this, "Name is required.", Toast.LENGTH_LONG).show()
                    return true
                }

                // The cached name is set before the Firestore write starts, and neither step waits
                // for the other to succeed.
                PreferencesUtility.profile_name = findViewById<EditText>(R.id.edit_name_setup).text.toString()
                val ref = FirebaseFirestore.getInstance().collection(FirestoreKeys.USERS)
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                // Merge keeps other fields of the user document, such as profile_bio. The write is
                // not awaited, and finish follows immediately.
                ref.set(mapOf(FirestoreKeys.profile_name to findViewById<EditText>(R.id.edit_name_setup).text.toString()), SetOptions.merge())

                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
