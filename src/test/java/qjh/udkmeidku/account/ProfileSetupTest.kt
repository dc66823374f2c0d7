/*
 * Follows a signed-in user through the two profile screens that MainActivity opens in turn: a name
 * screen, then a username screen. Each test starts MainActivity, reads the screen it launched,
 * pauses it, and builds that screen from the same intent. Saving goes through the done menu item,
 * and results are checked in PreferencesUtility and in the user's U document. Restarting the kept
 * MainActivity controller then shows which screen, if any, it asks for next.
 */
package qjh.udkmeidku.account

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.R
import qjh.udkmeidku.Settings.SetupActivity
import qjh.udkmeidku.Settings.UsernameActivity
import qjh.udkmeidku.Utility.PreferencesUtility

/** J4 SetupActivity and J5 UsernameActivity, opened by MainActivity for an incomplete profile. */
class ProfileSetupTest : AppRun() {
    /**
     * Kept from startAt into the test body so MainActivity can be restarted after a save.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** Opens MainActivity and the screen it sends the user to. */
    private fun <T : Activity> startAt(screen: Class<T>): T {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val next: Intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(screen.name, next.component!!.className)
        // Pausing and stopping MainActivity puts it in the background while the launched screen is
        // in front, as on a device.
        main.pause().stop()
        return Robolectric.buildActivity(screen, next).setup().get()
    }

    private fun Activity.save(field: Int, value: String) {
        findViewById<EditText>(field).setText(value)
        shadowOf(this).clickMenuItem(R.id.action_done)
        idle()
    }

    /**
     * Reads the stored fields of U/uid. This is null when the document does not exist.
     */
    private fun userDoc(uid: String) = await(db.collection("U").document(uid).get())!!.data

    @Test
    fun profileNameIsSavedThenUsernameIsAsked() {
        val uid = signIn()
        val setup = startAt(SetupActivity::class.java)
        setup.save(R.id.edit_name_setup, "Alice")
        assertTrue(setup.isFinishing)
        assertEquals("Alice", PreferencesUtility.profile_name)
        // Only pnn is written. The whole-map comparison fails if any other field appears.
        assertEquals(mapOf("pnn" to "Alice"), userDoc(uid))
        main.restart().resume()
        assertEquals(UsernameActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun usernameIsSavedAsOneElementArrayThenMainShowsIt() {
        val uid = signIn()
        PreferencesUtility.profile_name = "Alice"
        // A saved name, both local and remote, makes MainActivity skip the name screen and open
        // the username one.
        await(db.collection("U").document(uid).set(mapOf("pnn" to "Alice")))
        val username = startAt(UsernameActivity::class.java)
        username.save(R.id.edit_username_setup, "alice")
        assertTrue(username.isFinishing)
        assertEquals("alice", PreferencesUtility.username)
        // The username is stored as a one-element list under um, merged next to pnn rather than
        // replacing the document.
        assertEquals(mapOf("pnn" to "Alice", "um" to listOf("alice")), userDoc(uid))
        main.restart().resume()
        assertNull(shadowOf(main.get()).nextStartedActivity)
        assertEquals("@alice", main.get().findViewById<android.widget.TextView>(R.id.nav_header_username).text.toString())
    }

    @Test
    fun emptyNameEmptyUsernameAndTakenUsernameAreRefused() {
        val uid = signIn()
        val setup = startAt(SetupActivity::class.java)
        setup.save(R.id.edit_name_setup, "")
        assertEquals("Name is required.", ShadowToast.getTextOfLatestToast())
        assertFalse(setup.isFinishing)
        assertNull(PreferencesUtility.profile_name)

        await(db.collection("U").document("bob").set(mapOf("um" to listOf("bob"))))
        await(db.collection("U").document(uid).set(mapOf("um" to listOf("alice"))))
        PreferencesUtility.username = "alice"
        // Built directly, without MainActivity. It is prefilled from PreferencesUtility.username.
        val username = Robolectric.buildActivity(UsernameActivity::class.java).setup().get()
        val field = username.findViewById<EditText>(R.id.edit_username_setup)
        assertEquals("alice", field.text.toString())
        username.save(R.id.edit_username_setup, "")
        assertEquals("Username is required.", ShadowToast.getTextOfLatestToast())
        username.save(R.id.edit_username_setup, "bob")
        assertEquals("Username is taken.", field.error)
        assertFalse(username.isFinishing)
        // The refused name left the remote list unchanged.
        assertEquals(listOf("alice"), userDoc(uid)!!["um"])
        // the user's own username is not "taken"
        username.save(R.id.edit_username_setup, "alice")
        assertTrue(username.isFinishing)
    }
}
