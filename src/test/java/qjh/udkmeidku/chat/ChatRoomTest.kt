/*
 * Opens the chat room as a user does, by tapping Bob's row on the main list after seeding his
 * chats into Room. The tests then check how rows render, how the profile is refreshed from
 * Firestore, swipe-to-reply and the long-press menu. The chat helper builds a Chats row dated t0
 * plus n seconds, so insertion order and time order can be told apart. Holder, waitFor and looper
 * idling keep layout and asynchronous work in step with the assertions.
 */
package qjh.udkmeidku.chat

import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Contacts.Contacts
import qjh.udkmeidku.Contacts.ContactsPreviewActivity
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.R
import java.time.Duration

/** J8, J10, J12: the chat room as the conversation list opens it. */
class ChatRoomTest : ChatRun() {
    lateinit var room: ChatRoomActivity
    val list: RecyclerView get() = room.findViewById(R.id.chat_recyclerView)
    /**
     * Ten minutes in the past, so every chat built from it is in the past and n orders them.
     */
    val t0 = System.currentTimeMillis() - 600_000

    /**
     * Only type, ownership, send index, message, image and time vary. The remaining columns are
     * null or zero.
     */
    fun chat(n: Int, type: Int, mine: Boolean, msg: String?, sendIndex: Int = -1, image: String? = null) =
        Chats(0, "bob", type, mine, sendIndex, msg, null, image, null, null, null, t0 + n * 1000L, null, null, 0)

    /** Bob's stored chats (inserted in the given order), his conversation row, then a tap on it. */
    fun openRoom(vararg chats: Chats) {
        startMain()
        runBlocking { for (c in chats) ChatsRoomDatabase.getDatabase(app).chatsDao().insert(c) }
        ConversationRoomDatabase.getDatabase(app).conversationDao().insert(
            Conversation("bob", 0, "last", null, "Bob", "bob_old", t0, false, null, 0))
        holder(mainList(), 0).itemView.performClick()
        room = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The room loads its chats asynchronously, so this waits until the adapter holds as many
        // items as were inserted.
        waitFor("list") { list.adapter!!.itemCount == chats.size }
    }

    /**
     * Names each row by its view holder class minus the "ViewHolder" suffix; for example,
     * InfoChatsViewHolder gives "InfoChats".
     */
    fun kinds() = List(list.adapter!!.itemCount) { holder(list, it).javaClass.simpleName.removeSuffix("ViewHolder") }

    fun <T : View> View.v(id: Int): T = findViewById(id)
    fun View.text(id: Int) = v<TextView>(id).text.toString()
    val screen: View get() = room.window.decorView

    @Test
    fun listsRowsInTimeOrderAndRefreshesTheProfile() {
        runBlocking {
            ContactsRoomDatabase.getDatabase(app).contactsDao().insert(Contacts("bob", "Bob", "bob_old", null, null, false))
        }
        await(db.collection("U").document("bob").set(mapOf("pnn" to "Robert", "um" to listOf("bob"),
            "u0" to listOf("https://x/r.jpg"), "veri" to "bob@e.ntu.edu.sg", "a" to true)))
        // As the next assertion shows, types 5, 3, 42 and -1 give info rows and -2 gives a
        // warning. Type 1 with an image gives an image row from the other side. Type 0 splits by
        // sender. My rows at positions 2, 4 and 5 carry send indexes 2, 0 and 1.
        openRoom(chat(0, 5, false, null), chat(1, 0, false, "hello"), chat(2, 0, true, "sent", 2), chat(3, 0, false, "later"),
            chat(4, 0, true, "failed", 0), chat(5, 0, true, "sending", 1), chat(6, -2, false, "warn"),
            chat(7, 3, false, "Voice message is currently not supported"), chat(8, 1, false, null, image = "https://x/i.jpg"),
            chat(9, 42, false, "Please update your version"), chat(10, -1, false, "repeated"))
        assertEquals(listOf("InfoChats", "OtherChats", "Chats", "OtherChats", "Chats", "Chats", "WarningChats", "InfoChats", "OtherImage",
            "InfoChats", "InfoChats"), kinds())
        // Type 42 shows its own text, while type -1 shows an empty info text.
        assertEquals(listOf("Please update your version", ""), (9..10).map { holder(list, it).itemView.text(R.id.info_chat_msg_text_view) })
        assertEquals("hello", holder(list, 1).itemView.text(R.id.other_chat_msg_text_view))
        // Send index 2 draws a tick and index 0 a red cross. Index 1, below, shows a progress view
        // instead.
        for ((pos, tick) in listOf(2 to R.drawable.ic_done_tick, 4 to R.drawable.ic_close_red_24dp)) {
            val icon = holder(list, pos).itemView.v<ImageView>(R.id.send_index_tick_image_view)
            assertEquals(View.VISIBLE, icon.visibility)
            assertEquals(tick, shadowOf(icon.drawable).createdFromResId)
        }
        assertEquals(View.VISIBLE, holder(list, 5).itemView.v<View>(R.id.tick_progress).visibility)

        // the profile re-read from U/bob
        assertEquals(listOf("Robert", "@bob", "R"), listOf(R.id.chat_room_name, R.id.chat_room_username, R.id.chat_room_profile_image_label).map { screen.text(it) })
        val expected = listOf("Robert", "bob", "https://x/r.jpg", "bob@e.ntu.edu.sg", true)
        // Bob's contact row and his conversation row are both rewritten from U/bob in the
        // background, so they are polled.
        waitFor("local rows") {
            val c = ContactsRoomDatabase.getDatabase(app).contactsDao().getContacts("bob")
            val cv = convo("bob")!!
            listOf(c.name, c.username, c.image_url, c.student_email, c.isAdmin) == expected &&
                listOf(cv.name, cv.username, cv.image_url, cv.student_email, cv.isAdmin) == expected
        }
        // Only the image URL and the username are written back to my CT and CONVO copies of Bob.
        for (sub in listOf("CT", "CONVO")) assertEquals(mapOf("u" to "https://x/r.jpg", "um" to "bob"),
            await(db.collection("U").document(me).collection(sub).document("bob").get())!!.data)

        screen.v<View>(R.id.chat_room_tool_bar_second).performClick()
        assertEquals(ContactsPreviewActivity::class.java.name, shadowOf(room).nextStartedActivity.component!!.className)
    }

    @Test
    fun aProfileWithAnEmptyNameKeepsTheShownName() {
        // An empty pnn must not replace the name stored locally for Bob.
        await(db.collection("U").document("bob").set(mapOf("pnn" to "", "um" to listOf("bob"))))
        openRoom(chat(1, 0, false, "hello"))
        assertEquals(listOf("Bob", "B"), listOf(R.id.chat_room_name, R.id.chat_room_profile_image_label).map { screen.text(it) })
    }

    fun swipe(position: Int) {
        val row = holder(list, position).itemView
        // Touches at the row's vertical middle and drags right from x = 5 to x = 5 + list width,
        // in eleven moves 20 ms apart.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        for (step in 0..11) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 5f + step * list.width / 11f, y, 0))
        }
        // Idles one second so that everything the swipe posted has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun swipingATextMessageQuotesItInTheNextMessageUntilClosed() {
        openRoom(chat(1, 0, false, "hello"), chat(2, -2, false, "warn"))
        val bar = screen.v<View>(R.id.chat_input_bar_reply_layout)
        // Row 1 is a warning, which offers no reply, so the bar stays hidden.
        swipe(1)
        assertEquals(View.GONE, bar.visibility)
        swipe(0)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf("Bob", "hello"), listOf(R.id.chat_input_bar_reply_name, R.id.chat_input_bar_reply_text_view).map { screen.text(it) })

        val input = screen.v<EditText>(R.id.chat_msg_edit_text)
        input.setText("yes")
        screen.v<View>(R.id.chat_send_button).performClick()
        assertEquals(View.GONE, bar.visibility)
        val bobC0 = db.collection("U").document("bob").collection("C0")
        waitFor("sent") { await(bobC0.get())!!.size() == 1 }
        // The quoted text travels in the mr field of the message written to Bob's C0.
        assertEquals("hello", await(bobC0.get())!!.first().getString("mr"))
        waitFor("reply shown") { list.adapter!!.itemCount == 3 }
        // Locally the sent row shows "> ", the quoted text, a blank line, then the reply.
        assertEquals("> hello\n\nyes", holder(list, 2).itemView.text(R.id.chat_msg_text_view))

        swipe(0)
        screen.v<View>(R.id.chat_room_reply_close).performClick()
        assertEquals(View.GONE, bar.visibility)
        input.setText("plain")
        screen.v<View>(R.id.chat_send_button).performClick()
        waitFor("second") { await(bobC0.get())!!.size() == 2 }
        // Closing the bar drops the pending quote, so the second message goes out without mr.
        assertFalse(await(bobC0.get())!!.any { it.getString("m") == "plain" && it["mr"] != null })
    }

    @Test
    fun menuCopiesTextOnlyAndDeletesForMe() {
        openRoom(chat(1, 0, true, "copy me", 2), chat(2, 1, false, null, image = "https://x/i.jpg"))
        assertEquals(listOf("Copy", "Delete for me"), longPress(holder(list, 0).itemView, "Copy"))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("copy me", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // An image row offers only deletion, with no Copy entry.
        assertEquals(listOf("Delete for me"), longPress(holder(list, 1).itemView, "Delete for me"))
        // Only the local image row is removed. The text row keeps type 0, its message and send
        // index 2.
        waitFor("deleted") { rows("bob") == listOf("0:copy me:2") }
    }
}
