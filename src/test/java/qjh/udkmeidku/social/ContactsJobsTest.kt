/*
 * Tests the contacts screens and the other-user preview against Firestore and the Room stores,
 * starting from a signed-in profile. The contacts list orders and colours its rows, opens a chat
 * on tap, and deletes through a context menu with a confirm dialog. That delete touches Room, the
 * CT subcollection and the carr field of the user document. AddContactsActivity looks a user up by
 * username and returns a result that ContactsActivity stores. ContactsPreviewActivity is reached
 * from the chat room toolbar and handles block, unblock, report, copy and add. Blocking also makes
 * MainActivity drop that sender's C0 messages.
 */
package qjh.udkmeidku.social

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Contacts.AddContactsActivity
import qjh.udkmeidku.Contacts.Contacts
import qjh.udkmeidku.Contacts.ContactsActivity
import qjh.udkmeidku.Contacts.ContactsPreviewActivity
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.R
import java.util.Date

class ContactsJobsTest : AppRun() {
    /**
     * A getter, so each use reads the DAO from the current database instance.
     */
    private val contacts get() = ContactsRoomDatabase.getDatabase(app).contactsDao()

    @Test
    fun contactsListTapOpensChatAndLongPressDeletes() {
        val me = signInWithProfile()
        // zed is inserted first, so the list order below cannot come from insertion order.
        runBlocking {
            contacts.insert(Contacts("zed1", "zed", "zeduser", null, null, false))
            contacts.insert(Contacts("bob1", "Bob", "bobby", null, "bob@e.ntu.edu.sg", true))
        }
        // carr holds "uid,name" strings, one for each contact, and the deletes below must edit it.
        await(db.collection("U").document(me).update(mapOf("carr" to listOf("zed1,zed", "bob1,Bob"))))
        await(db.collection("U").document(me).collection("CT").document("zed1").set(mapOf("name" to "zed")))
        // MainActivity has to be running so its C0 listener picks up the message written next.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await(db.collection("U").document(me).collection("C0").document("m1").set(mapOf(
            "uid" to "bob1", "m" to "hi", "ty" to 0L, "t" to Timestamp(Date()), "um" to "bobby")))
        val convos = ConversationRoomDatabase.getDatabase(app).conversationDao()
        // The C0 message gives bob1 an unread count of 1, which tapping Bob's row must reset.
        waitFor("unread") { convos.getConversation("bob1")?.notification == 1 }

        main.findViewById<View>(R.id.fab).performClick()
        // The contacts list is built from the intent the fab started.
        val list = Robolectric.buildActivity(ContactsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.contacts_recyclerView)
        waitFor("rows") { rv.childCount == 2 }
        val first = rv.getChildAt(0)
        assertEquals("Bob", first.findViewById<TextView>(R.id.contacts_name).text.toString())
        // Bob was stored with the last flag true, and his name is drawn in blue.
        assertEquals(Color.BLUE, first.findViewById<TextView>(R.id.contacts_name).currentTextColor)
        assertEquals("@bobby", first.findViewById<TextView>(R.id.contacts_username).text.toString())
        // zed has no photo, so the label shows the first character of the name as stored, in lower
        // case.
        assertEquals("z", rv.getChildAt(1).findViewById<TextView>(R.id.contacts_profile_label).text.toString())

        // Long press on zed: Delete from the context menu, Cancel keeps everything, then confirm.
        contextMenu(rv.getChildAt(1), "Delete")
        // Cancelling leaves the CT document and the carr array as they were.
        button(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(await(db.collection("U").document(me).collection("CT").document("zed1").get())!!.exists())
        assertEquals(listOf("zed1,zed", "bob1,Bob"), await(db.collection("U").document(me).get())!!["carr"])
        contextMenu(rv.getChildAt(1), "Delete")
        button(AlertDialog.BUTTON_POSITIVE)
        // The Room row goes away asynchronously, so the test waits before checking Firestore.
        waitFor("deleted") { runBlocking { contacts.getAll() }.map { it.uid } == listOf("bob1") }
        assertFalse(await(db.collection("U").document(me).collection("CT").document("zed1").get())!!.exists())
        // Only zed's entry is removed from carr.
        assertEquals(listOf("bob1,Bob"), await(db.collection("U").document(me).get())!!["carr"])

        // Tap Bob: unread reset and the chat room opens with the contact's extras.
        rv.getChildAt(0).performClick()
        // Tapping the row clears the unread count before the chat opens.
        waitFor("reset") { convos.getConversation("bob1").notification == 0 }
        // The room is started by the contacts list, and the list finishes itself.
        val chat = shadowOf(list).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, chat.component!!.className)
        assertEquals("bob1", chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_UID))
        assertEquals("bobby", chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_USERNAME))
        assertEquals("Bob", chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_NAME))
        assertEquals("bob@e.ntu.edu.sg", chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_STUDENT_EMAIL))
        assertTrue(chat.getBooleanExtra(ChatRoomActivity.CHAT_ROOM_IS_ADMIN, false))
        assertTrue(list.isFinishing)
    }

    @Test
    fun contactsWithAnEmptyNameAreListed() {
        signInWithProfile()
        runBlocking {
            // Three photo cases: no URL, an empty URL, and a file that does not exist.
            contacts.insert(Contacts("n1", "", "nourl", null, null, false))
            contacts.insert(Contacts("n2", "", "emptyurl", "", null, false))
            contacts.insert(Contacts("n3", "", "badurl", "file:///missing.png", null, false))
        }
        val list = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.contacts_recyclerView)
        // In every case the label ends up visible, including when the photo load fails.
        waitFor("rows and the failed photo") { rv.childCount == 3 &&
            (0..2).all { rv.getChildAt(it).findViewById<View>(R.id.contacts_profile_label).visibility == View.VISIBLE } }
        assertEquals(setOf("@nourl", "@emptyurl", "@badurl"),
            (0..2).map { rv.getChildAt(it).findViewById<TextView>(R.id.contacts_username).text.toString() }.toSet())
    }

    @Test
    fun storedVersionOneDatabasesAreUpgraded() {
        // Creates a version-1 file under the name Room opens, with no column for the flag that
        // later versions add.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("contacts_db").apply { parentFile!!.mkdirs() }, null).apply {
            execSQL("CREATE TABLE contact_table (uid TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, username TEXT NOT NULL, " +
                "image_url TEXT, student_email TEXT)")
            execSQL("INSERT INTO contact_table VALUES ('b1', 'Bob', 'bobby', NULL, NULL)")
            // Version 1 makes Room run its upgrade when the database is first opened.
            version = 1
            close()
        }
        // The databases directory already exists from the file above, so no mkdirs is needed.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("blocks_db_2"), null).apply {
            execSQL("CREATE TABLE Blocks (uid TEXT NOT NULL PRIMARY KEY, name TEXT, time_stamp INTEGER, username TEXT NOT NULL)")
            execSQL("INSERT INTO Blocks VALUES ('e1', 'Eve', 7, 'eve')")
            version = 1
            close()
        }
        // The test passes only if the upgrade keeps the old row.
        val bob = contacts.getContacts("b1")
        // A contact carried over from version 1 reads as not admin.
        assertEquals(listOf("Bob", "bobby", false), listOf(bob.name, bob.username, bob.isAdmin))
        // Block rows survive their upgrade with uid and username intact.
        assertEquals(listOf("e1", "eve"), BlockRoomDatabase.getDatabase(app).blockDao().getAllBlocks().map { listOf(it.uid, it.username) }.single())
    }

    /**
     * Idling before the query lets the activity finish setting up; idling after lets the lookup
     * complete.
     */
    private fun search(activity: Activity, text: String) {
        idle()
        // The screen must hold exactly one SearchView, and passing true submits the query.
        views(activity.window.decorView).filterIsInstance<SearchView>().single().setQuery(text, true)
        idle()
    }

    @Test
    fun addContactFindsOneUserAndStoresIt() {
        val me = signInWithProfile()
        // um is a list of usernames, and the search below matches against it.
        await(db.collection("U").document("bob1").set(mapOf("uid" to "bob1", "um" to listOf("bobby"), "pnn" to "Bob",
            "veri" to "bob@e.ntu.edu.sg")))
        // An existing field in CT shows that the add merges into the document rather than
        // replacing it.
        await(db.collection("U").document(me).collection("CT").document("bob1").set(mapOf("kept" to true)))
        val list = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        shadowOf(list).clickMenuItem(R.id.action_add)
        val request = shadowOf(list).nextStartedActivityForResult
        // Built from the request intent, so the result goes back to the list.
        val add = Robolectric.buildActivity(AddContactsActivity::class.java, request.intent).setup().get()

        // A leading @ is accepted in the query.
        search(add, "@bobby")
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.add_contacts_profile_preview).visibility)
        assertEquals("Bob", add.findViewById<TextView>(R.id.add_new_contacts_name).text.toString())
        assertEquals("@bobby", add.findViewById<TextView>(R.id.add_new_contacts_username).text.toString())
        assertEquals("B", add.findViewById<TextView>(R.id.add_new_contacts_image_label).text.toString())
        // The email extension is the part of veri after the @.
        assertEquals("e.ntu.edu.sg", add.findViewById<TextView>(R.id.add_new_contacts_email_extension).text.toString())
        add.findViewById<View>(R.id.add_new_contacts_button).performClick()
        assertTrue(add.isFinishing)

        // The add screen's result is passed back by hand, which is what makes the list store the
        // contact.
        shadowOf(list).receiveResult(request.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        waitFor("stored") { runBlocking { contacts.getAll() }.map { it.name } == listOf("Bob") }
        assertEquals("bob@e.ntu.edu.sg", contacts.getContacts("bob1").student_email)
        val ct = await(db.collection("U").document(me).collection("CT").document("bob1").get())!!
        // The name, um, uid and ci are written, and kept survives the write.
        assertEquals(listOf("Bob", "bobby", "bob1", 0L, true), listOf(ct["name"], ct["um"], ct["uid"], ct["ci"], ct["kept"]))
        assertTrue(ct["t"] is Timestamp)
        // The new contact is appended to carr as "uid,name".
        assertEquals(listOf("bob1,Bob"), await(db.collection("U").document(me).get())!!["carr"])
    }

    @Test
    fun addContactRefusesSelfUnknownAndAmbiguousNames() {
        signInWithProfile(username = "alice")
        // Two users share the username twin, so a search for it matches more than one.
        for (uid in listOf("x1", "x2")) await(db.collection("U").document(uid).set(mapOf("uid" to uid, "um" to listOf("twin"))))
        await(db.collection("U").document("c1").set(mapOf("uid" to "c1", "um" to listOf("carol"))))
        // u0 holds a list of photo URLs; only p1 has one.
        await(db.collection("U").document("p1").set(mapOf("uid" to "p1", "um" to listOf("pic"), "u0" to listOf(pngFile().toString()))))
        val add = Robolectric.buildActivity(AddContactsActivity::class.java).setup().get()
        val preview = add.findViewById<View>(R.id.add_contacts_profile_preview)
        val photo = add.findViewById<ImageView>(R.id.add_new_contacts_image_view)

        // Searching for your own username is refused with a toast.
        search(add, "@alice")
        assertEquals("Cannot add yourself", ShadowToast.getTextOfLatestToast())
        search(add, "pic")
        // The photo loads asynchronously, so the test waits for a drawable.
        waitFor("photo") { photo.drawable != null }
        search(add, "carol")
        assertEquals(View.VISIBLE, preview.visibility)
        // Showing carol clears the photo left over from pic.
        assertNull(photo.drawable)
        // With no veri field, the email line shows a notice instead of an extension.
        assertEquals("Email not verified", add.findViewById<TextView>(R.id.add_new_contacts_email_extension).text.toString())
        // With no pnn, the name line falls back to the username.
        assertEquals("carol", add.findViewById<TextView>(R.id.add_new_contacts_name).text.toString())
        search(add, "nobody")
        assertEquals("Username not found", ShadowToast.getTextOfLatestToast())
        // A miss also hides the preview.
        assertEquals(View.GONE, preview.visibility)
        // The reset means the toast checked next cannot be the one from the search for nobody.
        ShadowToast.reset()
        // An ambiguous username is treated like an unknown one.
        search(add, "twin")
        assertEquals("Username not found", ShadowToast.getTextOfLatestToast())
    }

    /** Opens the chat room with [uid] as the conversation list does, lets it re-read the profile, and taps its toolbar. */
    private fun preview(uid: String, username: String): ContactsPreviewActivity {
        // Only the uid and username extras are passed, so everything else has to come from the
        // profile read.
        val chat = Robolectric.buildActivity(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java)
            .putExtra(ChatRoomActivity.CHAT_ROOM_UID, uid).putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, username)).setup().get()
        idle()
        chat.findViewById<View>(R.id.chat_room_tool_bar_second).performClick()
        val preview = Robolectric.buildActivity(ContactsPreviewActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The block row becomes visible once the preview has finished loading.
        waitFor("block row") { preview.findViewById<View>(R.id.other_block_settings_form).visibility == View.VISIBLE }
        return preview
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun previewShowsProfileAndBlocksAndUnblocks() {
        val me = signInWithProfile()
        // This profile has every optional field, so each preview row has something to show.
        await(db.collection("U").document("bob1").set(mapOf("uid" to "bob1", "um" to listOf("bobby"), "pnn" to "Bob",
            "pbio" to "Hello there", "veri" to "bob@e.ntu.edu.sg", "a" to true)))
        var preview = preview("bob1", "bobby")
        assertEquals(listOf("Bob", "@bobby", "Hello there", "Nanyang Technological University", "Block"),
            listOf(R.id.preview_name_wrap, R.id.other_username_settings_form, R.id.others_bio_settings_form,
                R.id.other_student_email_settings, R.id.other_block_text).map { text(preview, it) })
        // The admin row shows because the profile has an a field set to true.
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.other_admin_settings_form).visibility)

        preview.findViewById<View>(R.id.other_block_settings_form).performClick()
        // Confirming the dialog writes the block.
        button(AlertDialog.BUTTON_POSITIVE)
        val blocks = BlockRoomDatabase.getDatabase(app).blockDao()
        waitFor("block row") { blocks.getBlock("bob1") != null }
        assertEquals("Unblock", text(preview, R.id.other_block_text))
        // The blocked uid is recorded in the b array of the user document.
        assertEquals(listOf("bob1"), await(db.collection("U").document(me).get())!!["b"])
        val bl = await(db.collection("U").document(me).collection("BL").document("bob1").get())!!
        // The BL document keeps the username, the name and ci 0.
        assertEquals(listOf("bobby", "Bob", 0L), listOf(bl["um"], bl["name"], bl["ci"]))

        // A message from the blocked user is taken off C0 and not stored.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // This is the user's own inbox, which the new MainActivity is listening to.
        val c0 = db.collection("U").document(me).collection("C0")
        await(c0.document("m1").set(mapOf("uid" to "bob1", "m" to "hi", "ty" to 0L, "t" to Timestamp(Date()), "um" to "bobby")))
        // The blocked sender's message is still removed from C0.
        waitFor("C0 emptied") { await(c0.get())!!.isEmpty }
        // Nothing is stored for bob1, neither chat rows nor a conversation.
        assertEquals(0, runBlocking { ChatsRoomDatabase.getDatabase(app).chatsDao().countChatById("bob1") })
        assertNull(ConversationRoomDatabase.getDatabase(app).conversationDao().getConversation("bob1"))

        // A new preview reads the block state from the stored block and offers Unblock.
        preview = preview("bob1", "bobby")
        assertEquals("Unblock", text(preview, R.id.other_block_text))
        preview.findViewById<View>(R.id.other_block_settings_form).performClick()
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("unblocked") { blocks.getBlock("bob1") == null }
        assertEquals("Block", text(preview, R.id.other_block_text))
        // Unblocking empties b and deletes the BL document.
        assertEquals(emptyList<Any>(), await(db.collection("U").document(me).get())!!["b"])
        assertFalse(await(db.collection("U").document(me).collection("BL").document("bob1").get())!!.exists())
    }

    @Test
    fun previewReportsCopiesAndAdds() {
        val me = signInWithProfile()
        await(db.collection("U").document("cat1").set(mapOf("uid" to "cat1", "um" to listOf("cathy"), "pnn" to "Cat")))
        val preview = preview("cat1", "cathy")
        // Without pbio, veri or a, the bio, its divider, the email row and the admin row stay
        // hidden.
        for (id in listOf(R.id.preview_bio_settings_form, R.id.bio_divider, R.id.other_student_email_settings_form, R.id.other_admin_settings_form))
            assertEquals(View.GONE, preview.findViewById<View>(id).visibility)

        // The report dialog opens on the next looper turn, hence the idle.
        preview.findViewById<View>(R.id.other_report_settings_form).performClick()
        idle()
        val report = ShadowDialog.getLatestDialog()
        button(AlertDialog.BUTTON_POSITIVE)
        val reason = report.findViewById<EditText>(R.id.categoryEditText)
        // An empty reason sets an error on the field.
        assertEquals("Write something", reason.error.toString())
        // The dialog stays open and no REPORT document is written.
        assertTrue(report.isShowing)
        assertTrue(await(db.collection("REPORT").get())!!.isEmpty)
        reason.setText("spam")
        button(AlertDialog.BUTTON_POSITIVE)
        assertFalse(report.isShowing)
        val doc = await(db.collection("REPORT").get())!!.single()
        // The report holds the reason as n, the reported uid, the reporter's uid and ty 0.
        assertEquals(listOf("spam", "cat1", me, 0L), listOf(doc["n"], doc["uid"], doc["my_uid"], doc["ty"]))

        // The username is copied to the clipboard without its @ prefix.
        contextMenu(preview.findViewById(R.id.other_username_cell_settings_form), "Copy")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("cathy", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Adding from the menu stores the uid, name and username in Room.
        shadowOf(preview).clickMenuItem(R.id.action_add_to_contacts)
        waitFor("added") { runBlocking { contacts.getAll() }.map { it.uid + it.name + it.username } == listOf("cat1Catcathy") }
    }
}
