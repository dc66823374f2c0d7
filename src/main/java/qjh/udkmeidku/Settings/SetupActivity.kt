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
 * Asks a signed-in user without a profile name for one. MainActivity opens the username screen
 * next, once this one finishes.
 */
class SetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        PreferencesUtility.init(this)

        supportActionBar?.title = "Your name"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                val name = findViewById<EditText>(R.id.edit_name_setup).text.toString()
                // Only an exactly empty string is rejected, as in EditNameActivity.
                if (name == "") {
                    Toast.makeText(this, "Name is required.", Toast.LENGTH_LONG).show()
                    return true
                }

                PreferencesUtility.profile_name = name
                // merge() creates the user document when there is none yet.
                FirebaseFirestore.getInstance().collection(FirestoreKeys.USERS)
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .set(mapOf(FirestoreKeys.profile_name to name), SetOptions.merge())

                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
