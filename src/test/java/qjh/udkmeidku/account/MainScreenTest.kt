/*
 * Drives the main screen of a signed-in user whose profile is complete, seeded with two Room
 * conversations. One test walks through the conversation list, the drawer header, the toolbar
 * title that tracks network state on a one-second tick, and the screens that the FAB and drawer
 * items open. It ends by checking that destroying the activity stops that tick. Robolectric
 * shadows of the connectivity service, the main looper and toasts control the device side, so each
 * step can be checked in order.
 */
package qjh.udkmeidku.account

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.Contacts.ContactsActivity
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.Explore.ExploreActivity
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.R
import qjh.udkmeidku.Settings.SettingsForm
import qjh.udkmeidku.Utility.PreferencesUtility
import java.time.Duration

/** J1: the main screen of a signed-in user with a complete profile. */
class MainScreenTest : AppRun() {
    @Test
    fun mainScreenShowsConversationsHeaderNetworkStateAndOpensScreens() {
        signInWithProfile("alice", "alice_w")
        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        val now = System.currentTimeMillis()
        runBlocking(Dispatchers.IO) {
            // Bob's row is one day older and has zero unread. Carol's row is the newest, has no
            // display name and has 3 unread, which fixes the order and labels asserted below.
            dao.insert(Conversation("b", 0, "old", null, "Bob", "bob", now - 86_400_000L, false, null, 0))
            dao.insert(Conversation("c", 0, "new", null, null, "carol", now, false, null, 3))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val list = main.findViewById<RecyclerView>(R.id.main_conversation_recyclerView)
        // Rows reach the list from Room asynchronously, so the test polls until both are bound
        // instead of reading the adapter at once.
        waitFor("conversation rows") { list.childCount == 2 }
        fun row(i: Int, id: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id)
        // Newest comes first. A row with a null name shows the username prefixed with "@".
        assertEquals(listOf("@carol", "Bob"), (0..1).map { row(it, R.id.conversation_name).text.toString() })
        assertEquals("3", row(0, R.id.conversation_notification_label).text.toString())
        assertEquals(View.GONE, row(1, R.id.conversation_notification_label).visibility)
        // With a complete profile, MainActivity starts no other screen on its own.
        assertNull(shadowOf(main).nextStartedActivity)

        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        // The label is the first letter of the name "alice", upper-cased to "A".
        assertEquals(listOf("alice", "@alice_w", "A"), listOf(R.id.nav_header_name, R.id.nav_header_username, R.id.profile_image_label)
            .map { header.findViewById<TextView>(it).text.toString() })

        // the title follows the device's network every second
        val toolbar = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val mainLooper = shadowOf(Looper.getMainLooper())
        // One second of looper time runs one network check. With the default network active, the
        // title is the app name.
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("HiUni", toolbar.title)
        connectivity.setDefaultNetworkActive(false)
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("Connecting network", toolbar.title)
        connectivity.setDefaultNetworkActive(true)
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals("HiUni", toolbar.title)

        fun opened() = shadowOf(main).nextStartedActivity?.component?.className
        main.findViewById<View>(R.id.fab).performClick()
        assertEquals(ContactsActivity::class.java.name, opened())
        nav.menu.performIdentifierAction(R.id.nav_contacts, 0)
        assertEquals(ContactsActivity::class.java.name, opened())
        nav.menu.performIdentifierAction(R.id.nav_settings, 0)
        assertEquals(SettingsForm::class.java.name, opened())
        nav.menu.performIdentifierAction(R.id.nav_explore, 0)
        // Explore is refused with a toast until a student email is stored, and nothing is started.
        assertEquals("Please verify your student email", ShadowToast.getTextOfLatestToast())
        assertNull(opened())
        PreferencesUtility.student_email = "alice@e.ntu.edu.sg"
        nav.menu.performIdentifierAction(R.id.nav_explore, 0)
        assertEquals(ExploreActivity::class.java.name, opened())

        // once the screen is gone, its network check stops
        controller.pause().stop().destroy()
        // A marker title is set after destroy. A check still scheduled would overwrite it within
        // the next two seconds, so the title staying "closed" shows the tick has stopped.
        toolbar.title = "closed"
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals("closed", toolbar.title)
    }
}
