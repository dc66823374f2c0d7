/*
 * Drives the chat room's sending paths and the sound setting under Robolectric. openRoom starts
 * MainActivity, asks Utility.openChatRoom for the room, and builds ChatRoomActivity from the
 * intent that MainActivity started. send types text into the room and taps the send button. The
 * checks cover the local rows as type:message:state strings, the document written to the
 * recipient's C0, the sender's CONVO entry, the tick icon and how often each sound played. In the
 * third field, 2 marks a sent row, 0 a failed one and -1 a row that was not sent.
 */
package qjh.udkmeidku.chat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsListAdapter
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.R
import qjh.udkmeidku.Settings.NotificationSoundForm
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility
import java.io.File

/** J9, J11, J24: sending text and photos from the chat room, and the sound setting. */
class SendTest : ChatRun() {
    /**
     * Set by openRoom or by the test itself; it must be assigned before send is used.
     */
    lateinit var room: ChatRoomActivity
    /**
     * This is the recipient's inbox, where the sent message document has to appear.
     */
    val bobC0 get() = db.collection("U").document("bob").collection("C0")

    /** Opens Bob's chat room as the app does for someone without a conversation (Utility.openChatRoom). */
    fun openRoom() {
        startMain()
        Utility.openChatRoom(main, "bob", "bob", "Bob", null, null, false)
        // The room is built from the exact intent MainActivity started, so the extras are the ones
        // openChatRoom chose.
        room = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
    }

    /**
     * Has an effect only once room is set, and only while the send button is enabled.
     */
    fun send(text: String) {
        room.findViewById<EditText>(R.id.chat_msg_edit_text).setText(text)
        room.findViewById<View>(R.id.chat_send_button).performClick()
    }

    @Test
    fun sendingTextToANewContact() {
        openRoom()
        val button = room.findViewById<View>(R.id.chat_send_button)
        val input = room.findViewById<EditText>(R.id.chat_msg_edit_text)
        // An empty field keeps send disabled, and whitespace alone counts as empty.
        assertFalse(button.isEnabled)
        input.setText("   ")
        assertFalse(button.isEnabled)
        input.setText("hi")
        assertTrue(button.isEnabled)
        button.performClick()
        // The first message of a new conversation is preceded by a date row of type 5.
        waitFor("sent") { rows("bob") == listOf("5:hi:-1", "0:hi:2") } // date row first, then the message marked sent
        val doc = await(bobC0.get())!!.single()
        // t is checked on its own because its value depends on the clock; ci is 0 and um is the
        // sender's own name.
        assertEquals(mapOf("m" to "hi", "uid" to me, "ty" to 0L, "um" to "alice", "ci" to 0L), doc.data.filterKeys { it != "t" })
        assertTrue(doc["t"] is Timestamp)
        val convoDoc = await(db.collection("U").document(me).collection("CONVO").document("bob").get())!!
        // A conversation that is not yet known gets a CONVO document, whose um here is the
        // username passed to openChatRoom.
        assertEquals(mapOf("uid" to "bob", "um" to "bob", "ty" to 0L), convoDoc.data!!.filterKeys { it in setOf("uid", "um", "ty") })
        assertEquals("hi", convo("bob")!!.msg)
        assertEquals(1, played(R.raw.outgoing))
        val list = room.findViewById<RecyclerView>(R.id.chat_recyclerView)
        // The adapter can lag behind the database, so the wait covers both the item count and the
        // last chat's send_index.
        waitFor("tick") { list.adapter!!.itemCount == 2 && (list.adapter as ChatsListAdapter).lastChat!!.send_index == 2 }
        val tick = holder(list, 1).itemView.findViewById<ImageView>(R.id.send_index_tick_image_view)
        // The icon is checked by the resource it came from, because that is what marks the sent
        // state on screen.
        assertEquals(R.drawable.ic_done_tick, shadowOf(tick.drawable).createdFromResId)

        send("again") // same day: no date row
        waitFor("again") { rows("bob").size == 3 && rows("bob")[2] == "0:again:2" }
    }

    @Test
    fun aDayAfterTheLastChatADateRowComesAndAKnownConversationWritesNoConvo() {
        startMain()
        // Two days in milliseconds, so the next send falls on a later calendar day than the stored
        // chat.
        val old = System.currentTimeMillis() - 2 * 86_400_000L
        // Both the chat and the conversation are stored before the list row is clicked, so the
        // room opens on known history.
        runBlocking { ChatsRoomDatabase.getDatabase(app).chatsDao().insert(Chats(0, "bob", 0, false, -1, "old", null, null, null, null, null, old, null, null, 0)) }
        ConversationRoomDatabase.getDatabase(app).conversationDao().insert(Conversation("bob", 0, "old", null, "Bob", "bob", old, false, null, 0))
        holder(mainList(), 0).itemView.performClick()
        room = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("old chat") { room.findViewById<RecyclerView>(R.id.chat_recyclerView).adapter!!.itemCount == 1 }
        send("new")
        waitFor("sent") { rows("bob") == listOf("0:old:-1", "5:new:-1", "0:new:2") }
        // When the conversation already existed, sending writes no CONVO document.
        assertFalse(await(db.collection("U").document(me).collection("CONVO").document("bob").get())!!.exists())
    }

    @Test
    fun pickingAPhotoUploadsItThenMarksTheRowSentOrFailed() {
        openRoom()
        // The picker flow needs this permission, which a Robolectric app lacks by default.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = File(app.filesDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Registers Gallery under the media authority, so the content URI below can be resolved.
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        val list = room.findViewById<RecyclerView>(R.id.chat_recyclerView)
        // the gallery's content:// answer, then a file that is gone
        for ((uri, shown) in listOf(Uri.parse("content://media/external/images/media/1042") to 2,
                Uri.fromFile(File(app.filesDir, "missing.jpg")) to 3)) {
            // Each pass taps the attachment button, answers the pick request, and then waits for
            // one more row in the list.
            room.findViewById<View>(R.id.chat_attachment_button).performClick()
            val pick = shadowOf(room).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            // The picker result comes back as a data Uri, as the gallery hands it over.
            shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor("shown") { list.adapter!!.itemCount == shown } // a date row only before the first
        }
        // The content URI uploads and is marked 2; the missing file fails and is marked 0, with no
        // second date row in between.
        waitFor("sent and failed") { rows("bob") == listOf("5:null:-1", "1:null:2", "1:null:0") }
        assertEquals("You sent a photo", convo("bob")!!.msg)
        val doc = await(bobC0.get())!!.single()
        assertEquals(mapOf("uid" to me, "ty" to 1L, "um" to "alice"), doc.data.filterKeys { it in setOf("uid", "ty", "um") })
        // The u field holds a file URI, and the uploaded file is looked up through that URI's
        // path.
        val uploaded = File(Uri.parse(doc.getString("u")).path!!)
        // Uploads are placed in a folder named after the recipient.
        assertTrue(uploaded.isFile && uploaded.parentFile!!.path.endsWith("images/bob"))
    }

    /** The media store as the gallery pick hands it over: every image Uri reads photo.jpg. */
    class Gallery : ContentProvider() {
        /**
         * Every URI and mode opens the same photo.jpg read-only; the other members are fixed
         * stubs.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, "photo.jpg"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun theSoundSwitchDecidesWhetherSoundsPlay() {
        openRoom()
        // The settings form is a separate activity and does not need the room to be in front.
        val form = Robolectric.buildActivity(NotificationSoundForm::class.java).setup().get()
        val switch = form.findViewById<SwitchCompat>(R.id.settings_sound_switcher)
        // Toggling the switch writes the preference at once, so a form built afterwards shows the
        // saved state.
        switch.performClick()
        assertFalse(PreferencesUtility.is_sound_on)
        val again = Robolectric.buildActivity(NotificationSoundForm::class.java).setup().get()
        assertFalse(again.findViewById<SwitchCompat>(R.id.settings_sound_switcher).isChecked)
        receive("bob", "quiet")
        send("quiet too")
        waitFor("both") { rows("bob").containsAll(listOf("0:quiet:-1", "0:quiet too:2")) }
        // With the switch off, neither a received nor a sent message plays a sound.
        assertEquals(0, played(R.raw.incoming) + played(R.raw.outgoing))

        switch.performClick()
        assertTrue(PreferencesUtility.is_sound_on)
        receive("bob", "loud")
        send("loud too")
        waitFor("again") { rows("bob").containsAll(listOf("0:loud:-1", "0:loud too:2")) }
        // After switching back on, each direction plays exactly once, which shows the silent round
        // counted nothing.
        assertEquals(1, played(R.raw.incoming))
        assertEquals(1, played(R.raw.outgoing))
    }
}
