/*
 * Lists the signed-in user's contacts in a RecyclerView fed by ContactsViewModel, and mirrors each
 * change to Firestore under collection "U". A delete, after confirmation, removes the contact
 * locally, removes its "CT" subdocument, and removes its "uid,name" entry from the user document's
 * "carr" array. A contact returned from AddContactsActivity is inserted locally, merged into "CT"
 * and added to "carr" with arrayUnion. Tapping a contact calls resetNotification on the
 * conversation DAO, sets ChatRoomActivity.CURRENT_UID, finishes this screen and opens the chat
 * room, while isClick blocks repeat taps until onStop.
 */
package qjh.udkmeidku.Contacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import kotlinx.android.synthetic.main.activity_contact.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Conversation.ConversationDao
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility

class ContactsActivity : AppCompatActivity() {

    private lateinit var contactsViewModel: ContactsViewModel
    private lateinit var conversationDao: ConversationDao
    /**
     * Set by the first item click and cleared only in onStop, so a second tap before this screen
     * stops opens no second chat room.
     */
    var isClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Contacts"
        contacts_recyclerView.layoutManager = LinearLayoutManager(this)
        contacts_recyclerView.itemAnimator = DefaultItemAnimator()
        contacts_recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS

        conversationDao = ConversationRoomDatabase.getDatabase(application).conversationDao()

        // The lambda gets the contact to delete as it; nothing is removed locally or in Firestore
        // unless Delete is pressed.
        val adapter = ContactsListAdapter(this) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Are you sure?")
            builder.setMessage("Contact will be deleted forever.")
            builder.setPositiveButton("Delete"){ _, _ ->
                contactsViewModel.delete(it)
                val mFirestore = FirebaseFirestore.getInstance().collection("U")
                val currentUser = FirebaseAuth.getInstance().currentUser!!
                mFirestore.document(currentUser.uid).collection("CT").document(it.uid).delete()
                // arrayRemove matches whole elements, so this string must be built exactly like
                // the arrayUnion value in onActivityResult, e.g. uid "a1" and name "Ann" both give
                // "a1,Ann".
                mFirestore.document(currentUser.uid).update(mapOf("carr" to FieldValue.arrayRemove(it.uid + "," + it.name)))
            }

            builder.setNeutralButton("Cancel"){dialog,_ ->
                dialog.dismiss()
            }

            val dialog: AlertDialog = builder.create()

            dialog.show()

        }
        contacts_recyclerView.adapter = adapter
        contactsViewModel = ViewModelProviders.of(this).get(ContactsViewModel::class.java)
        // Each non-null list emitted by allContacts replaces the adapter's contents; null
        // emissions are skipped.
        contactsViewModel.allContacts.observe(this, Observer {
            if (it != null) {
                adapter.setContacts(it)
            }
        })


        adapter.setOnItemClickListener(object : ContactsListAdapter.OnItemClickListener{
            override fun onItemClick(contacts: Contacts) {
                if(isClick) return
                isClick = true
                // Fire-and-forget coroutine: the intent below is built and started without waiting
                // for it.
                GlobalScope.launch {
                    conversationDao.resetNotification(contacts.uid)
                }
                // Set before the chat room starts so it is already in place when that screen
                // opens.
                ChatRoomActivity.CURRENT_UID = contacts.uid
                val intent = Intent(applicationContext, ChatRoomActivity::class.java)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_UID, contacts.uid)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, contacts.username)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_NAME, contacts.name)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL, contacts.image_url)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_STUDENT_EMAIL, contacts.student_email)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_IS_ADMIN, contacts.isAdmin)
                // Finishing first means this screen is not left beneath the chat room on the back
                // stack.
                finish()
                startActivity(intent)
            }

        })
    }

    override fun onStop() {
        super.onStop()
        isClick = false
    }


    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK reply with data to the request made from the add menu item is handled;
        // a cancelled add does nothing.
        if (requestCode == newContactActivityRequestCode && resultCode == Activity.RESULT_OK && data != null) {

            val uid = data.getStringExtra(AddContactsActivity.EXTRA_REPLY_UID)
            val username = data.getStringExtra(AddContactsActivity.EXTRA_REPLY_USERNAME)
            val name = data.getStringExtra(AddContactsActivity.EXTRA_REPLY_NAME)
            val image_url = data.getStringExtra(AddContactsActivity.EXTRA_REPLY_IMAGE_URL)
            val student_email = data.getStringExtra(AddContactsActivity.EXTRA_REPLY_STUDENT_EMAIL)
            val isAdmin = data.getBooleanExtra(AddContactsActivity.EXTRA_REPLY_IS_ADMIN, false)

            // uid, username and name are required; image_url and student_email may be null and
            // pass through as they are, and isAdmin defaults to false.
            if(uid != null && username != null && name != null){
                val newContact = Contacts(uid, name, username, image_url, student_email, isAdmin)
                contactsViewModel.insert(newContact)

                // Resolved to the server's write time, not the device clock.
                val time = FieldValue.serverTimestamp()

                val map: MutableMap<String, Any> = mutableMapOf(
                    "name" to name,
                    "t" to time,
                    "uid" to uid,
                    "um" to username,
                    "ci" to 0
                )

                // With the merge below, leaving "u" out keeps any "u" already stored for this
                // contact.
                if(image_url != null) map["u"] = image_url
                val mFirestore = FirebaseFirestore.getInstance().collection("U")
                val currentUser = FirebaseAuth.getInstance().currentUser!!
                // Merge updates only the listed fields, so other fields of an existing "CT"
                // document survive a re-add.
                mFirestore.document(currentUser.uid).collection("CT").document(uid).set(map, SetOptions.merge())

                // arrayUnion adds "$uid,$name" only if that exact string is not already in "carr".
                FirebaseFirestore.getInstance().collection("U")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update(mapOf("carr" to FieldValue.arrayUnion("$uid,$name")))

            }else {
                // Shown when uid, username or name is missing; nothing is saved locally or
                // remotely.
                Toast.makeText(
                    applicationContext,
                    R.string.empty_not_saved,
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up arrow acts like Back.
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_explore, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_add -> {
                val intent= Intent(this,
                        AddContactsActivity::class.java)
                // The reply arrives in onActivityResult under newContactActivityRequestCode.
                startActivityForResult(intent,
                        newContactActivityRequestCode
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val newContactActivityRequestCode = 1
        private const val DELETE = 0
    }
}
