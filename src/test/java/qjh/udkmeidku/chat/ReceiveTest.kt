/*
 * Feeds incoming messages to a running MainActivity and checks what it does with them. Each test
 * starts the activity, writes documents into the signed-in user's C0 collection with receive, and
 * waits until the local chat rows change. It then checks the stored rows, the Conversation row,
 * the CONVO document, what is left in C0 and how many times the incoming sound played. Rows are
 * compared as strings of type, message and a third field, which is -1 for every received row here.
 */
package qjh.udkmeidku.chat

import com.google.firebase.Timestamp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.Activity.Block.Blocks
import qjh.udkmeidku.R

/** J6: documents another user adds to U/{me}/C0 reach MainActivity's listener and insertMessage. */
class ReceiveTest : ChatRun() {
    @Test
    fun textIsStoredCountedAnsweredWithConvoAndRemovedFromC0() {
        startMain()
        receive("bob", "hi")
        waitFor("message") { rows("bob").size == 2 }
        assertEquals(listOf("0:hi:-1", "-1:hi:-1"), rows("bob")) // the message, then the new-session row
        // The unread count starts at one for the first message in a conversation.
        assertEquals(1, convo("bob")!!.notification)
        assertEquals("hi", convo("bob")!!.msg)
        val convoDoc = await(db.collection("U").document(me).collection("CONVO").document("bob").get())!!
        assertEquals(mapOf("uid" to "bob", "um" to "u_bob", "ty" to 0L), convoDoc.data!!.filterKeys { it in setOf("uid", "um", "ty") })
        // Each handled document is deleted, so C0 is left empty.
        assertEquals(0, c0Count())
        assertEquals(1, played(R.raw.incoming))

        receive("bob", "again") // same day, conversation has a message: no new-session row
        waitFor("second") { rows("bob").size == 3 }
        assertEquals("0:again:-1", rows("bob")[2])
        // While the room is closed, every message raises the unread count by one.
        assertEquals(2, convo("bob")!!.notification)
        assertEquals(0, c0Count())
    }

    @Test
    fun eachTypeIsStoredAsTheCodeSays() {
        startMain()
        // ty selects how a document is stored; a ty of -2 keeps its text as sent.
        receive("w", "careful", ty = -2)
        receive("i", null, ty = 1, extra = mapOf("u" to "https://x/p.jpg"))
        receive("v", "x", ty = 3)
        receive("s", "x", ty = 7)
        receive("n", "x", ty = 42)
        // Types 2, 8 and -3 are read and then discarded, leaving no chat row and no conversation.
        for ((from, ty) in listOf("b" to 2, "p" to 8, "x" to -3)) receive(from, "x", ty = ty)
        // A document with no uid still has to be taken off C0 for the wait below to finish.
        await(c0().add(mapOf("m" to "no sender")))
        // Each stored type gives its message row plus a new-session row, which is why every listed
        // sender needs two rows.
        waitFor("all handled") { c0Count() == 0 && listOf("w", "i", "v", "s", "n").all { rows(it).size == 2 } }
        assertEquals("-2:careful:-1", rows("w")[0])
        assertEquals("1:null:-1", rows("i")[0])
        assertEquals("https://x/p.jpg", rows("i", "image_url")[0])
        assertEquals("send you a photo", convo("i")!!.msg)
        // Types 3 and 7, and an unknown type such as 42, keep their type number but store a fixed
        // notice in place of the text.
        assertEquals("3:Voice message is currently not supported:-1", rows("v")[0])
        assertEquals("7:Self-destruct photo currently not supported:-1", rows("s")[0])
        assertEquals("42:Please update your version:-1", rows("n")[0])
        assertEquals("Please update your version", convo("n")!!.msg)
        for (ignored in listOf("b", "p", "x")) {
            assertEquals(emptyList<String>(), rows(ignored))
            assertNull(convo(ignored))
        }
    }

    @Test
    fun blockedSenderDroppedOpenRoomKeepsUnreadAtZeroAndADayStartsASession() {
        startMain()
        // The block exists only in the local Room store, and it is written before the message
        // arrives.
        runBlocking { BlockRoomDatabase.getDatabase(app).blockDao().insert(Blocks("eve", "Eve", 0, "eve")) }
        receive("eve", "spam")
        waitFor("dropped") { c0Count() == 0 }
        assertEquals(emptyList<String>(), rows("eve"))
        assertNull(convo("eve"))
        assertEquals(0, played(R.raw.incoming))

        // Timestamp takes seconds: 2 × 86400 seconds puts this message two days in the past.
        receive("bob", "old", t = Timestamp(System.currentTimeMillis() / 1000 - 2 * 86400, 0))
        waitFor("old") { rows("bob").size == 2 }
        receive("bob", "new") // a day after the last message: a new session
        waitFor("new") { rows("bob").size == 4 }
        assertEquals(listOf("0:new:-1", "-1:new:-1"), rows("bob").drop(2))
        // The unread count covers both messages across the session break.
        assertEquals(2, convo("bob")!!.notification)

        // Once the room is open, a new message leaves the unread count at zero.
        holder(mainList(), 0).itemView.performClick() // opens bob's chat room
        receive("bob", "seen")
        waitFor("seen") { "0:seen:-1" in rows("bob") }
        assertEquals(0, convo("bob")!!.notification)
    }
}
