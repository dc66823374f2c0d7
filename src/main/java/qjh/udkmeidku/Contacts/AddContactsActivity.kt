/*
 * Lets the user look up another account in Firestore and, once confirmed, returns that account's
 * details to the caller as a result Intent. The search field sits in the options menu. Submitting
 * a query removes '@' characters, refuses the user's own username, then asks collection U for
 * documents whose um array contains the text. Exactly one match fills the preview card and wires
 * the button. The button's click puts the EXTRA_REPLY_* extras into the result with RESULT_OK and
 * finishes. No match, several matches or a failed query hides the card instead.
 */
package qjh.udkmeidku.Contacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

class AddContactsActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contacts)

        // Must run before the search listener reads PreferencesUtility.username.
        PreferencesUtility.init(this)

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = "Add Contacts"


    }

    /**
     * Up behaves like Back, so the activity closes without calling setResult, and the caller
     * receives the default canceled result.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Builds the search UI every time the menu is created; returning true lets the menu be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.menu_add_contacts, menu)

        // The !! throws if the menu is null, and the cast needs the menu XML to give action_search
        // a SearchView action view.
        val searchItem = menu!!.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView

        searchView.queryHint = "Search for a username"
        // Expands the field at once so the user can type without tapping the search icon first.
        searchView.isIconified = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {

                // get user from firestore
                val query_string = query.replace("@","")

                // Exact, case-sensitive string comparison, so only an identical username is
                // refused.
                if (query_string == PreferencesUtility.username){
                    Toast.makeText(applicationContext, "Cannot add yourself", Toast.LENGTH_LONG).show()
                }else{
                    val db = FirebaseFirestore.getInstance()
                    // whereArrayContains matches a document when any element of its um array
                    // equals query_string exactly.
                    db.collection("U").whereArrayContains("um", query_string)
                        .get()
                        .addOnSuccessListener {

                            // Zero results and more than one result both take the else branch and
                            // show "Username not found".
                            if (it.count() == 1){
                                // Given the count check above, this loop body runs exactly once.
                                for (document in it){
                                    val uid = document.getString("uid")
                                    // The as? casts give null instead of throwing when a field has
                                    // another type, and the null check below stops the flow.
                                    val username = document.get("um") as? List<*>
                                    val nick_name = document.getString("pnn")
                                    val student_email = document.getString("veri")
                                    val image_url = document.get("u0") as? List<*>
                                    // getBoolean yields null for a missing field, so == true turns
                                    // both missing and false into false.
                                    val is_admin = document.getBoolean("a") == true

                                    // check if query user is found
                                    if (uid != null && username != null){
                                        // username[0] requires um to hold at least one String as
                                        // its first element; otherwise indexing or the cast
                                        // throws.
                                        findViewById<TextView>(R.id.add_new_contacts_username).text = "@${username[0] as String}"


                                        // show profile image if found
                                        var imageUrl: String? = null
                                        if (image_url != null && image_url.isNotEmpty()){
                                            imageUrl = image_url[0] as String
                                            Glide.with(applicationContext)
                                                .load(image_url[0] as String)
                                                .into(findViewById<CircleImageView>(R.id.add_new_contacts_image_view))
                                        } else {
                                            // Drops the picture of a user searched before.
                                            Glide.with(applicationContext).clear(findViewById<CircleImageView>(R.id.add_new_contacts_image_view))
                                        }

                                        // show nick name is user choose a nick name. Else show username
                                        if (nick_name != null){
                                            findViewById<TextView>(R.id.add_new_contacts_name).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.add_new_contacts_name).text = nick_name
                                            // The default circle's colour and label come from the
                                            // first character, so a nickname "bob" gives label
                                            // "B"; nick_name must be non-empty here.
                                            findViewById<CircleImageView>(R.id.add_new_contacts_default_image_view).setCircleBackgroundColorResource(
                                                Utility.getDefaultProfileImageColor(nick_name[0])
                                            )
                                            findViewById<TextView>(R.id.add_new_contacts_image_label).text = nick_name[0].toString().toUpperCase()
                                        } else{
                                            // Without a nickname the first letter of username[0]
                                            // is used instead, e.g. "alice" gives "A".
                                            findViewById<CircleImageView>(R.id.add_new_contacts_default_image_view).setCircleBackgroundColorResource(
                                                Utility.getDefaultProfileImageColor((username[0] as String)[0])
                                            )
                                            findViewById<TextView>(R.id.add_new_contacts_image_label).text = (username[0] as String)[0].toString().toUpperCase()
                                            // The name line shows the bare username here, without
                                            // the "@" used in the username line.
                                            findViewById<TextView>(R.id.add_new_contacts_name).text = username[0] as String
                                        }

                                        val imageLabel = findViewById<TextView>(R.id.add_new_contacts_image_label)
                                        imageLabel.visibility = View.VISIBLE


                                        // check if user has verify school email
                                        if (student_email != null){
                                            findViewById<TextView>(R.id.add_new_contacts_email_extension).text =
                                                student_email.substringAfter("@")
                                        }else
                                            findViewById<TextView>(R.id.add_new_contacts_email_extension).text = "Email not verified"

                                        // this is to show the profile
                                        findViewById<LinearLayout>(R.id.add_contacts_profile_preview).visibility =
                                            View.VISIBLE

                                        // The listener is replaced on every successful search, so
                                        // a click always returns the values captured from the most
                                        // recent match.
                                        findViewById<Button>(R.id.add_new_contacts_button).text = "Add contacts"
                                        findViewById<Button>(R.id.add_new_contacts_button).isEnabled = true
                                        findViewById<Button>(R.id.add_new_contacts_button).setOnClickListener (object :
                                            View.OnClickListener {
                                            override fun onClick(view: View?) {
                                                val replyIntent = Intent()
                                                replyIntent.putExtra(EXTRA_REPLY_UID, uid)
                                                replyIntent.putExtra(EXTRA_REPLY_USERNAME, username[0] as String)
                                                // Falls back to the username when no nickname
                                                // exists, so the caller always receives a non-null
                                                // name.
                                                replyIntent.putExtra(EXTRA_REPLY_NAME, nick_name ?: username[0] as String)
                                                replyIntent.putExtra(EXTRA_REPLY_IMAGE_URL, imageUrl)
                                                replyIntent.putExtra(EXTRA_REPLY_STUDENT_EMAIL, student_email)
                                                replyIntent.putExtra(EXTRA_REPLY_IS_ADMIN, is_admin)
                                                // RESULT_OK lets the caller tell a chosen contact
                                                // apart from leaving via Back or Up.
                                                setResult(Activity.RESULT_OK, replyIntent)
                                                finish()
                                            }

                                        })

                                    }else{
                                        Toast.makeText(applicationContext, "opps error", Toast.LENGTH_LONG).show()
                                        // Leaves the whole success callback, not just the loop, so
                                        // the preview is left as it was.
                                        return@addOnSuccessListener
                                    }
                                }
                            }else{
                                Toast.makeText(applicationContext, "Username not found", Toast.LENGTH_LONG).show()
                                // Hides a card that may still be showing an earlier search's
                                // result.
                                findViewById<LinearLayout>(R.id.add_contacts_profile_preview).visibility =
                                    View.GONE
                            }
                            }
                        .addOnFailureListener {
                            Toast.makeText(applicationContext, "opps error", Toast.LENGTH_LONG).show()
                            findViewById<LinearLayout>(R.id.add_contacts_profile_preview).visibility =
                                View.GONE
                        }
                    }

                // Returning false lets SearchView also perform its default submit action.
                return false
            }

            // Typing does nothing; a lookup starts only on submit.
            override fun onQueryTextChange(newText: String): Boolean {

                return false
            }

        })


        return true
    }

    /**
     * Extra keys a caller uses to read the reply Intent built in the button's click handler.
     */
    companion object{
        const val EXTRA_REPLY_UID = "EXTRA_REPLY_UID"
        const val EXTRA_REPLY_USERNAME = "EXTRA_REPLY_USERNAME"
        const val EXTRA_REPLY_NAME = "EXTRA_REPLY_NAME"
        const val EXTRA_REPLY_IMAGE_URL = "EXTRA_REPLY_IMAGE_URL"
        const val EXTRA_REPLY_STUDENT_EMAIL = "EXTRA_REPLY_STUDENT_EMAIL"
        const val EXTRA_REPLY_IS_ADMIN = "EXTRA_REPLY_IS_ADMIN"
    }

}
