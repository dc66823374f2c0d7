/*
 * Covers taps and long presses on MainActivity's conversation list. The first test checks the
 * circle drawn behind an initial using native graphics. It then taps a row and checks the extras
 * handed to the chat room, and that only that sender's pending messages move out of C0 into Room.
 * The second test receives messages through the live listener, deletes one conversation, clears
 * another, and checks that a tap resets the unread count.
 */
package qjh.udkmeidku.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.Utility

/** J7: ConversationClickListener on MainActivity's conversation list. */
class ConversationListTest : ChatRun() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tapOpensTheChatRoomWithItsExtrasAndFetchesThatSendersPendingMessages() {
        startMain()
        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        // Bob is newer, so he sits at position 0 and Mei at position 1.
        dao.insert(Conversation("bob", 0, "hey", "https://x/bob.jpg", "Bob", "bobby", System.currentTimeMillis(), true, "bob@e.ntu.edu.sg", 0))
        dao.insert(Conversation("mei", 0, "hi", null, "Mei Ling", "mei", 0L, false, "mei@e.ntu.edu.sg", 0))
        // without a photo, the initial sits on the circle of its letter's colour
        val circle = holder(mainList(), 1).itemView.findViewById<View>(R.id.conversation_profile_image_background)
        val drawn = Bitmap.createBitmap(circle.width, circle.height, Bitmap.Config.ARGB_8888).also { circle.draw(Canvas(it)) }
        // The centre pixel must equal the colour chosen for 'M', the first letter of "Mei Ling".
        assertEquals(app.getColor(Utility.getDefaultProfileImageColor('M')), drawn.getPixel(circle.width / 2, circle.height / 2))
        MainActivity.listener!!.remove() // the listener would take the documents itself; these stay pending for the fetch
        receive("bob", "pending")
        receive("carol", "not bob's")

        holder(mainList(), 0).itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, intent.component!!.className)
        with(ChatRoomActivity) {
            assertEquals(listOf("bob", "bobby", "Bob", "https://x/bob.jpg", "bob@e.ntu.edu.sg"),
                listOf(CHAT_ROOM_UID, CHAT_ROOM_USERNAME, CHAT_ROOM_NAME, CHAT_ROOM_IMAGE_URL, CHAT_ROOM_STUDENT_EMAIL).map { intent.getStringExtra(it) })
            assertEquals(true, intent.getBooleanExtra(CHAT_ROOM_IS_ADMIN, false))
            // Opening the room also sets CURRENT_UID to the tapped conversation's uid.
            assertEquals("bob", CURRENT_UID)
        }
        // The fetch moves only Bob's document into Room, as type 0 with send index -1, and leaves
        // Carol's in C0.
        waitFor("fetched") { rows("bob").isNotEmpty() && c0Count() == 1 }
        assertEquals("0:pending:-1", rows("bob")[0])
        assertEquals("carol", await(c0().get())!!.first().getString("uid"))
    }

    @Test
    fun longPressDeleteAndClearThenATapResetsTheUnreadCount() {
        startMain()
        // Bob's message is dated a minute back, so Carol's later messages sort above it.
        receive("bob", "b1", t = Timestamp(System.currentTimeMillis() / 1000 - 60, 0))
        // One message gives two Room rows here, and two messages give three, because the first
        // message of a conversation comes with an extra row.
        waitFor("bob") { rows("bob").size == 2 }
        receive("carol", "c1")
        receive("carol", "c2")
        waitFor("carol") { rows("carol").size == 3 }
        val convos = db.collection("U").document(me).collection("CONVO")
        // newest first: carol, then bob
        assertEquals(listOf("Delete", "Clear"), longPress(holder(mainList(), 1).itemView, "Delete"))
        confirm()
        waitFor("deleted") { convo("bob") == null && rows("bob").isEmpty() }
        assertFalse(await(convos.document("bob").get())!!.exists())

        longPress(holder(mainList(), 0).itemView, "Clear")
        confirm()
        // Clear keeps the conversation but empties its chats, its unread count and its last
        // message.
        waitFor("cleared") { rows("carol").isEmpty() && convo("carol")!!.run { notification == 0 && msg == null } }
        receive("carol", "c3") // no last message: a new session starts
        waitFor("c3") { rows("carol").size == 2 }
        // The message row is stored first, followed by the type -1 row.
        assertEquals(listOf("0:c3:-1", "-1:c3:-1"), rows("carol"))

        // a tap opens the chat room and resets the unread count (nothing pending to fetch)
        assertEquals(1, convo("carol")!!.notification)
        holder(mainList(), 0).itemView.performClick()
        waitFor("unread reset") { convo("carol")!!.notification == 0 }
    }
}
