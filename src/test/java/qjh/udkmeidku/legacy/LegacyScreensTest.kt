/*
 * Covers three older parts of the app. The first is ConversationActivity's ordering and swipe
 * toast, with the swipe driven by hand-built touch events. The second is the two screens that only
 * show a fixed TextView. The third is the SQLite contacts store ContactsSQL and the
 * ContactsAdapter that binds its cursor. Each test builds its own data and activity, and they
 * share no state.
 */
package qjh.udkmeidku.legacy

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.Contacts.depreciated.ContactsAdapter
import qjh.udkmeidku.Contacts.depreciated.ContactsModel
import qjh.udkmeidku.Contacts.depreciated.ContactsSQL
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationActivity
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.Forms.ContactsPreviewForm
import qjh.udkmeidku.Forms.ExploreFormActivity.ExploreTitleActivity
import qjh.udkmeidku.R
import java.time.Duration

/** J25 ConversationActivity, J26 the two static screens, J27 the legacy contacts store. */
class LegacyScreensTest : AppRun() {
    @Test
    fun conversationActivityListsNewestFirstAndSwipeSaysDeleted() {
        // Bob's conversation is one minute older than Carol's, which sets the expected order.
        val now = System.currentTimeMillis()
        runBlocking(Dispatchers.IO) {
            val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
            dao.insert(Conversation("b", 0, "old", null, "Bob", "bob", now - 60_000, false, null, 0))
            dao.insert(Conversation("c", 0, "new", null, "Carol", "carol", now, false, null, 0))
        }
        val list = Robolectric.buildActivity(ConversationActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.conversation_recyclerView)
        // childCount counts only the rows laid out, so the wait lasts until both are drawn.
        waitFor("rows") { list.childCount == 2 }
        // Newest first: Carol's later time stamp puts her above Bob.
        assertEquals(listOf("Carol", "Bob"), (0..1).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.conversation_name).text.toString() })

        val row = list.getChildAt(0)
        // Every event stays at the vertical centre of the first row, so the gesture applies to
        // that row alone.
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        // Step n is sent n × 10 ms after the start and at x = 10 + n/10 of the width. Step 8
        // therefore ends 80 ms in, about 0.8 of the way across.
        fun touch(action: Int, step: Int) =
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10L, action, 10f + step * list.width / 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..8) touch(MotionEvent.ACTION_MOVE, step)
        touch(MotionEvent.ACTION_UP, 8)
        // One second of looper time lets the swipe settle and the toast appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("conversation Deleted!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun staticScreensOpenOnTheirLayouts() {
        // Reads the text of the first view in the content frame, which these layouts make a
        // TextView.
        fun shown(activity: Activity) = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        assertEquals("Contact preview", shown(Robolectric.buildActivity(ContactsPreviewForm::class.java).setup().get()))
        val title = Robolectric.buildActivity(ExploreTitleActivity::class.java).setup().get()
        assertEquals("Explore post title", shown(title))
        // Navigating up reports that it was handled and finishes the activity.
        assertTrue(title.onSupportNavigateUp())
        assertTrue(title.isFinishing)
    }

    @Test
    fun legacyContactsStoreWorksOnSqliteAndAdapterBindsRows() {
        // Backed by plain SQLite rather than Room, so the calls below run synchronously.
        val store = ContactsSQL(app)
        store.insertUser(ContactsModel("u1", "Ann", "ann", null, "ann@e.ntu.edu.sg"))
        store.insertUser(ContactsModel("u2", "Ben", "ben", "file:///b.jpg", null))
        fun ContactsModel.fields() = listOf(uid, name, username, image_url, student_email)
        // readUser returns a list, and single() asserts that the uid matches exactly one row.
        assertEquals(listOf("u1", "Ann", "ann", null, "ann@e.ntu.edu.sg"), store.readUser("u1").single().fields())
        // Rows come back in insertion order.
        assertEquals(listOf("u1", "u2"), store.readAllUsers().map { it.uid })

        // The return value is the number of rows the update changed: one for an existing uid.
        assertEquals(1, store.updateUser(ContactsModel("u1", "Anna", "anna", null, null)))
        store.deleteUser("u2")
        // The update replaced every field, including setting the email to null, and the delete
        // removed u2 completely.
        assertEquals(listOf(listOf("u1", "Anna", "anna", null, null)), store.readAllUsers().map { it.fields() })

        // The adapter reads the store's cursor directly.
        val adapter = ContactsAdapter(app, store.readAllUsersCursor(), 0)
        val row = adapter.getView(0, null, ListView(app))
        // The username is shown with an @ prefix, while the name is shown as stored.
        assertEquals("@anna", row.findViewById<TextView>(R.id.contacts_username).text.toString())
        assertEquals("Anna", row.findViewById<TextView>(R.id.contacts_name).text.toString())
    }
}
