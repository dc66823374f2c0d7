/*
 * Lets the signed-in user write, update or remove their own explore post. The title and
 * description are cached in PreferencesUtility, which onCreate initialises before refilling the
 * fields from that cache. Tapping done checks the fields and a stored student email, saves the
 * text back to the cache, builds a map of short keys and merges it into the Firestore document
 * named after the user's uid in collection NTU2. Removing clears the cached text and deletes that
 * same document, so both paths address one post per user.
 */
package qjh.udkmeidku.Explore

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import qjh.udkmeidku.Enums.EnumsExplore
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

class ExploreForm : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore_form)
        // Initialised before any PreferencesUtility property is read or written in this activity.
        PreferencesUtility.init(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle("Explore post")
        findViewById<EditText>(R.id.title_explore_form).setText(PreferencesUtility.post_title)
        findViewById<EditText>(R.id.description_explore_form).setText(PreferencesUtility.post_description)

        // Asks for confirmation first; only Remove clears the cache and deletes the document,
        // while Cancel just closes the dialog.
        findViewById<Button>(R.id.remove_post).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.apply {
                setTitle("Are you sure?")
                setMessage("Your post on explore will be removed.")
                setPositiveButton("Remove"){dialog, which ->
                    PreferencesUtility.post_title = null
                    PreferencesUtility.post_description = null
                    dialog.dismiss()


                    // Same collection and document id as the save path, so this deletes the post
                    // written by action_done. The delete is not awaited: the toast and finish run
                    // at once, whatever its outcome.
                    val reference = FirebaseFirestore.getInstance().collection("NTU2")
                    reference.document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .delete()
                    Toast.makeText(this@ExploreForm, "removed", Toast.LENGTH_LONG).show()
                    this@ExploreForm.finish()
                }
                setNeutralButton("Cancel"){ dialog, which ->
                    dialog.dismiss()
                }
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_done -> {

                // An empty title or description stops the save with a snackbar; whitespace-only
                // text still passes, since the check compares with the empty string.
                if(findViewById<EditText>(R.id.description_explore_form).text.toString() == "" ||
                    findViewById<EditText>(R.id.title_explore_form).text.toString() == "") {
                    val main_view = findViewById<LinearLayout>(R.id.explore_form_main_view)
                    Snackbar.make(main_view,"Title and description are required", Snackbar.LENGTH_LONG).show()

                    return true
                }

                val email = PreferencesUtility.student_email
                // Campus and school are derived from this email below, so without it the post is
                // refused.
                if(email == null) {
                    val main_view = findViewById<LinearLayout>(R.id.explore_form_main_view)
                    Snackbar.make(main_view,"Please verify your student email", Snackbar.LENGTH_LONG).show()

                    return true
                }

                // Cached only after both checks pass, so the form reopens with the last submitted
                // text.
                PreferencesUtility.post_description = findViewById<EditText>(R.id.description_explore_form).text.toString()
                PreferencesUtility.post_title = findViewById<EditText>(R.id.title_explore_form).text.toString()



                val extension = email.substringAfter("@")
                val campus = Utility.getCampusId(extension)
                val school = Utility.getSchoolId(campus)

                // Field keys are short codes written verbatim to Firestore, so anything reading
                // these documents must use the same keys.
                val json_tree = mutableMapOf<String, Any?>()

                json_tree["ty"] = EnumsExplore.VERSION_1.type
                json_tree["pt"] = findViewById<EditText>(R.id.title_explore_form).text.toString()
                json_tree["pb"] = findViewById<EditText>(R.id.description_explore_form).text.toString()
                json_tree["um"] = PreferencesUtility.username
                json_tree["ci"] = 0
                json_tree["ic"] = findViewById<SwitchCompat>(R.id.contact_switch).isChecked
                json_tree["uid"] = FirebaseAuth.getInstance().currentUser!!.uid
                json_tree["sch"] = school.type
                json_tree["cam"] = campus.type
                json_tree["emex"] = extension

                // The Firestore server fills this timestamp on write, not the device clock.
                json_tree["t"] = FieldValue.serverTimestamp()
                val json_image = PreferencesUtility.image_url
                // With no cached image URL the field is left out, and because the write merges,
                // any existing u value on the document stays.
                if(json_image != null) {
                    json_tree["u"] = json_image
                }


                // SetOptions.merge() updates the listed fields and keeps the others, so posting
                // again edits the existing post. The write is not awaited; finish and the "posted"
                // toast follow regardless of success.
                val reference = FirebaseFirestore.getInstance().collection("NTU2")
                reference.document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .set(json_tree, SetOptions.merge())
                finish()
                Toast.makeText(this,"posted", Toast.LENGTH_LONG).show()
                return true
            }


        }
        // Items other than action_done go to the default handler.
        return super.onOptionsItemSelected(item)
    }
}
