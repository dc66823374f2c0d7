/*
 * Shows another user's profile from values passed in the launching intent, and lets the viewer
 * copy the username, report the user, save them as a local contact, or block or unblock them.
 * Block state starts as false and is settled by a background scan of the local block table in
 * onCreate, which reveals the block row only after that scan ends. Toggling a block writes to
 * Firestore under the signed-in user's document, changes the row label at once, then inserts or
 * deletes the local Blocks row on a coroutine, where isBlock is flipped. Adding a contact runs its
 * own background insert from the options menu.
 */
package qjh.udkmeidku.Contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.Activity.Block.Blocks
import qjh.udkmeidku.Activity.Block.BlocksDao
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Enums.EnumsCampus
import qjh.udkmeidku.Enums.EnumsFullSchool
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

class ContactsPreviewActivity : AppCompatActivity() {

    var isImageFitToScreen: Boolean = false
    lateinit var blocksDao: BlocksDao
    lateinit var contactsDao: ContactsDao
    /**
     * Whether this uid is in the local block table; the block dialog reads it to choose between
     * block and unblock, and only background coroutines change it.
     */
    var isBlock: Boolean = false
    var isAdmin: Boolean = false
    /**
     * This field and the ones below it are filled from intent extras in onCreate and then reused
     * by the click handlers and the contact insert.
     */
    lateinit var uid: String
    lateinit var username: String
    var image_url: String? = null
    lateinit var name: String
    var bio: String? = null
    var student_email: String? = null

    companion object {
        private const val TAG = "ContactsPreview"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_preview_activity)

        PreferencesUtility.init(this)

        val toolbar: Toolbar = findViewById(R.id.preview_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Calls on both DAOs are made inside GlobalScope coroutines, so none of them runs on the
        // main thread.
        blocksDao = BlockRoomDatabase.getDatabase(applicationContext).blockDao()
        contactsDao = ContactsRoomDatabase.getDatabase(applicationContext).contactsDao()

        // The uid extra is required, and the !! throws if it is absent. A missing username becomes
        // a fixed text, and a missing name falls back to that username.
        uid = intent.getStringExtra(ChatRoomActivity.CHAT_ROOM_UID)!!
        username = intent.getStringExtra(ChatRoomActivity.CHAT_ROOM_USERNAME) ?: "opps error"
        name = intent.getStringExtra(ChatRoomActivity.CHAT_ROOM_NAME) ?: username
        image_url = intent.getStringExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL)
        bio = intent.getStringExtra(ChatRoomActivity.CHAT_ROOM_BIO)
        student_email = intent.getStringExtra(ChatRoomActivity.CHAT_ROOM_STUDENT_EMAIL)
        isAdmin = intent.getBooleanExtra(ChatRoomActivity.CHAT_ROOM_IS_ADMIN, false)

        findViewById<AppCompatTextView>(R.id.other_admin_settings_form).setTextColor(Color.BLUE)

        // Every stored block is compared against uid, and the first match relabels the row to
        // Unblock. The row becomes visible only after the loop ends, so it is never shown before
        // isBlock has been settled.
        GlobalScope.launch() {
            for (blocks in blocksDao.getAllBlocks()) if (blocks.uid == uid) {
                isBlock = true
                runOnUiThread { findViewById<AppCompatTextView>(R.id.other_block_text).text = "Unblock" }
                break
            }
            runOnUiThread {
                findViewById<LinearLayout>(R.id.other_block_settings_form).visibility = View.VISIBLE
            }
        }

        // With no bio extra, both the bio row and its divider are hidden so no empty section
        // remains.
        if (bio != null) findViewById<AppCompatTextView>(R.id.others_bio_settings_form).text = bio
        else {
            findViewById<LinearLayout>(R.id.preview_bio_settings_form).visibility = View.GONE
            findViewById<View>(R.id.bio_divider).visibility = View.GONE
        }

        findViewById<AppCompatTextView>(R.id.preview_name_wrap).text = name
        image_url?.let {
            Glide.with(this)
                .load(it)
                .into(findViewById<CircleImageView>(R.id.preview_imgb_avatar_wrap))
        }

        // The email itself is not shown; only the school name that getFullSchoolName derives from
        // it.
        if (student_email != null) findViewById<AppCompatTextView>(R.id.other_student_email_settings).text =
            getFullSchoolName(student_email!!)
        else findViewById<LinearLayout>(R.id.other_student_email_settings_form).visibility =
            View.GONE

        // The admin label shows only when the admin extra was true, and that extra defaults to
        // false.
        findViewById<AppCompatTextView>(R.id.other_admin_settings_form).visibility =
            if (isAdmin) View.VISIBLE
            else View.GONE

        // The floating button only closes this screen.
        findViewById<FloatingActionButton>(R.id.preview_fab).setOnClickListener {
            finish()
        }

        findViewById<AppCompatTextView>(R.id.other_username_settings_form).text = "@$username"
        // A long press on the username row opens a menu with a single Copy entry, which puts the
        // bare username, without the leading @, on the clipboard.
        findViewById<LinearLayout>(R.id.other_username_cell_settings_form).setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
                menu.add("Copy").setOnMenuItemClickListener {
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("label", username))
                    true
                }
            }
        })
        findViewById<LinearLayout>(R.id.other_block_settings_form).setOnClickListener {
            // The label is fixed when the dialog opens, so it matches the action the positive
            // button takes.
            val blockOrUnblock =  if (isBlock) "UnBlock" else "Block"
            val build: AlertDialog.Builder = AlertDialog.Builder(this)
            build.setTitle("Are you sure?")
            // The same Blocks value is used for the local insert or delete below. It is built from
            // this screen's uid, name and username, with the current time.
            build.setPositiveButton(blockOrUnblock) { dialog, _ ->
                val blocks = Blocks(uid, name, System.currentTimeMillis(), username)

                if (isBlock) {
                    // Unblocking removes uid from the "b" array of the signed-in user's document
                    // in "U" and deletes the matching "BL" subdocument; currentUser!! throws if
                    // nobody is signed in.
                    FirebaseFirestore.getInstance().collection("U").document(
                        FirebaseAuth.getInstance().currentUser!!.uid).update(mapOf(
                        "b" to FieldValue.arrayRemove(uid)
                    ))
                    FirebaseFirestore.getInstance().collection("U")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid).collection("BL")
                        .document(uid).delete()

                    findViewById<AppCompatTextView>(R.id.other_block_text).text = "Block"
                } else {
                    // arrayUnion adds uid only if the "b" array does not already hold it, so
                    // blocking twice leaves a single entry.
                    FirebaseFirestore.getInstance().collection("U").document(
                        FirebaseAuth.getInstance().currentUser!!.uid).update(mapOf(
                        "b" to FieldValue.arrayUnion(uid)
                    ))

                    // set replaces the whole "BL" subdocument, with "t" filled in by the server's
                    // clock rather than the device's.
                    FirebaseFirestore.getInstance().collection("U")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid).collection("BL")
                        .document(uid).set(mapOf(
                            "ci" to 0,
                            "um" to username,
                            "name" to name,
                            "t" to FieldValue.serverTimestamp()
                        ))
                    findViewById<AppCompatTextView>(R.id.other_block_text).text = "Unblock"
                }

                // The Firestore writes above are started without waiting for their results. The
                // local table and isBlock change only here, after the label has already been
                // switched.
                GlobalScope.launch() {
                    if (!isBlock) {
                        blocksDao.insert(blocks)
                        isBlock = true
                    } else {
                        blocksDao.delete(blocks)
                        isBlock = false
                    }
                }

            }.setNeutralButton("Cancel") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            val alertDialog: AlertDialog = build.create()
            alertDialog.show()
        }

        // Reporting is handed to Utility.openReportDialog with this user's uid.
        findViewById<LinearLayout>(R.id.other_report_settings_form).setOnClickListener() {
            Utility.openReportDialog(uid, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contacts_preview_form, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Adding a contact returns true at once, before the background insert finishes; every other
     * item, including Up, goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_add_to_contacts -> {
            GlobalScope.launch {
                contactsDao.insert(
                    Contacts(
                        uid, name, username, image_url,
                        student_email, isAdmin
                    )
                )
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Maps the campus from Utility.getCampusId to a display name. The when has no else, so the
     * compiler requires every EnumsCampus case to be listed. OTHERS returns the text after the
     * first @, or the whole email if it has no @.
     */
    fun getFullSchoolName(student_email: String): String {
        return when (Utility.getCampusId(student_email)) {
            EnumsCampus.NTU -> EnumsFullSchool.NTU.full_name
            EnumsCampus.NUS -> EnumsFullSchool.NUS.full_name
            EnumsCampus.SMU -> EnumsFullSchool.SMU.full_name
            EnumsCampus.SIT -> EnumsFullSchool.SIT.full_name
            EnumsCampus.SIM -> EnumsFullSchool.SIM.full_name
            EnumsCampus.SUSS -> EnumsFullSchool.SUSS.full_name
            EnumsCampus.OTHERS -> student_email.substringAfter("@")
            EnumsCampus.SP -> EnumsFullSchool.SP.full_name
            EnumsCampus.NAFA -> EnumsFullSchool.NAFA.full_name
            EnumsCampus.ITE -> EnumsFullSchool.ITE.full_name
            EnumsCampus.NP -> EnumsFullSchool.NP.full_name
            EnumsCampus.NYP -> EnumsFullSchool.NYP.full_name
            EnumsCampus.RP -> EnumsFullSchool.RP.full_name
            EnumsCampus.TP -> EnumsFullSchool.TP.full_name
        }
    }

    /**
     * The toolbar Up arrow does the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
