/*
 * Exercises phone sign-in on LoginActivity and the account copy that follows it. Small view
 * helpers find, type into and click views by id, and requestCode and verify drive the two steps.
 * Each click idles the looper so posted callbacks land before the assertions. Sent SMS are read
 * back from the FirebaseAuth log tag, and the code passed to verify comes from smsCode(). After a
 * successful verify the screen finishes, and waitForDeviceToken polls the U document until the
 * device fields are merged.
 */
package qjh.udkmeidku.account

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.auth.PhoneAuthProvider
import com.hbb20.CountryCodePicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.Activity.Login.LoginActivity
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.Enums.EnumsDevice
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.R
import qjh.udkmeidku.Settings.SetupActivity
import qjh.udkmeidku.Utility.PreferencesUtility
import java.time.Duration

/** J2 phone sign-in and J3 account sync, through LoginActivity as MainActivity starts it. */
class SignInTest : AppRun() {
    private lateinit var login: LoginActivity
    private fun view(id: Int) = login.findViewById<View>(id)
    private fun field(id: Int) = login.findViewById<TextView>(id)
    private fun text(id: Int) = field(id).text.toString()
    /**
     * Idling after each click lets handlers posted by the click run before the next assertion.
     */
    private fun click(id: Int) { view(id).performClick(); idle() }
    private fun type(id: Int, value: String) = field(id).setText(value)

    /** Picks Singapore in the country code picker, types the number and asks for a code. */
    private fun requestCode(number: String = "91234567") {
        // Country code 65 plus the default number gives +6591234567, the number the log assertions
        // look for.
        login.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(65)
        type(R.id.fieldPhoneNumber, number)
        click(R.id.buttonStartVerification)
    }

    private fun verify(code: String) {
        type(R.id.fieldVerificationCode, code)
        click(R.id.buttonVerifyPhone)
    }

    private fun waitForDeviceToken(uid: String): Map<String, Any> {
        var user: Map<String, Any>? = null
        // Polls until the dev field exists, keeping the last snapshot so the caller can compare
        // the whole document.
        waitFor("device token merge") { user = await(db.collection("U").document(uid).get())!!.data; user?.get("dev") != null }
        return user!!
    }

    @Test
    fun newUserSignsInWithCodeAndEndsAtSetup() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // MainActivity starts login for a result. The request is kept so its result can be
        // delivered back later.
        val request = shadowOf(main.get()).nextStartedActivityForResult
        main.pause().stop()
        login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        requestCode()
        // Each sent SMS appears as a log line under the FirebaseAuth tag. The last line must name
        // the full international number.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").last().msg.startsWith("SMS to +6591234567:"))
        assertTrue(view(R.id.buttonVerifyPhone).isEnabled)
        // The countdown starts at 60, and 59 is accepted in case one tick has already passed.
        assertTrue(text(R.id.detail).toInt() in 59..60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten seconds of looper time lower the count by ten, to 49 or 50.
        assertTrue(text(R.id.detail).toInt() in 49..50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        // When the 60 seconds are up, the detail line shows a resend message instead of a number.
        assertEquals("Resent to try again.", text(R.id.detail))

        verify(smsCode())
        // Verifying starts an asynchronous account sync, and the screen finishes only once that
        // sync is done.
        waitFor("sync to finish") { login.isFinishing }
        // No user document: the sign-in screen itself asks for a profile name.
        assertEquals(SetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val uid = auth.currentUser!!.uid
        assertEquals(View.GONE, view(R.id.phoneAuthFields).visibility)
        assertEquals(View.VISIBLE, view(R.id.signedInButtons).visibility)

        // MainActivity, back in front, attaches its listener and asks for a profile name too.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        main.restart().resume()
        assertNotNull(MainActivity.listener)
        assertEquals(SetupActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        // A new user's document holds only uid and dev. Dev is compared as a Long because
        // Firestore reads integers back that way.
        assertEquals(mapOf("uid" to uid, "dev" to EnumsDevice.ANDROID.type.toLong()), waitForDeviceToken(uid))
    }

    @Test
    fun badNumberEmptyAndWrongCodeResendSignOutAndBack() {
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The hyphen makes the number invalid, which shows both a field error and the
        // verification-failed status.
        requestCode("9123-4567")
        assertEquals("Invalid phone number.", field(R.id.fieldPhoneNumber).error)
        assertEquals(login.getString(R.string.status_verification_failed), text(R.id.detail))

        requestCode()
        click(R.id.buttonResend)
        // One request plus one resend give two logged SMS to the same number.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAuth").count { it.msg.startsWith("SMS to +6591234567:") })
        // Taken after the resend. Verifying with it later succeeds.
        val resent = smsCode()
        verify("")
        assertEquals("Cannot be empty.", field(R.id.fieldVerificationCode).error)
        // Picks a six-digit code that is sure to differ from the real one.
        verify(if (resent == "000000") "111111" else "000000")
        assertEquals("Invalid code.", field(R.id.fieldVerificationCode).error)
        assertEquals(login.getString(R.string.status_sign_in_failed), text(R.id.detail))
        assertNull(auth.currentUser)
        // Back does not close the screen here. It stays open after a failed code.
        login.onBackPressed()
        assertFalse(login.isFinishing)

        verify(resent)
        waitFor("sync to finish") { login.isFinishing }
        waitForDeviceToken(auth.currentUser!!.uid)
        click(R.id.signOutButton)
        assertNull(auth.currentUser)
        assertEquals(View.VISIBLE, view(R.id.phoneAuthFields).visibility)
        assertEquals(login.getString(R.string.signed_out), text(R.id.status))
    }

    @Test
    fun resendRecreationAndAFailedAutoSignInLeaveTheScreenUsable() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login = controller.get()
        requestCode("9123-4567")
        click(R.id.buttonResend) // no code was sent yet: a plain new request, refused the same way
        assertEquals(login.getString(R.string.status_verification_failed), text(R.id.detail))

        requestCode()
        // Recreating the activity after a request makes it ask again, so a second SMS is logged
        // for the same number.
        login = controller.recreate().get()
        idle()
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAuth").count { it.msg.startsWith("SMS to +6591234567:") })

        // Play services verifies the number by itself, but signing in with that credential fails.
        val callbacks = LoginActivity::class.java.getDeclaredField("callbacks").apply { isAccessible = true }
            .get(login) as PhoneAuthProvider.OnVerificationStateChangedCallbacks
        // A credential whose verification id is "expired" cannot sign in, which drives the failure
        // path of automatic verification.
        callbacks.onVerificationCompleted(PhoneAuthProvider.getCredential("expired", smsCode()))
        idle()
        assertEquals(login.getString(R.string.status_sign_in_failed), text(R.id.detail))
        // After that failure every input and button is enabled again, so the user can retry.
        for (id in listOf(R.id.buttonStartVerification, R.id.buttonVerifyPhone, R.id.buttonResend, R.id.fieldPhoneNumber,
                R.id.fieldVerificationCode)) assertTrue(view(id).isEnabled)
    }

    @Test
    fun signInCopiesTheAccountIntoPreferencesAndRoom() {
        // Signs in once to learn the uid, then signs out so that the data below is in place before
        // the next sign-in reads it.
        val uid = signIn("+6591234567")
        auth.signOut()
        val user = db.collection("U").document(uid)
        await(user.set(mapOf("pnn" to "Alice", "pbio" to "hi", "veri" to "alice@e.ntu.edu.sg", "dt" to "old",
            "um" to listOf("alice"), "u0" to listOf("file:///a.jpg"))))
        await(user.collection("CT").document("b").set(mapOf("uid" to "b", "name" to "Bob", "um" to "bob", "u" to "file:///b.jpg")))
        // Contact x has no name, and conversation y below has only a uid. Neither is expected in
        // Room afterwards.
        await(user.collection("CT").document("x").set(mapOf("uid" to "x", "um" to "nameless")))
        await(user.collection("CONVO").document("c").set(mapOf("uid" to "c", "um" to "carol", "ty" to 3, "t" to Timestamp(12, 345_678_901))))
        await(user.collection("CONVO").document("y").set(mapOf("uid" to "y")))
        await(user.collection("BL").document("e").set(mapOf("uid" to "e", "name" to "Eve", "um" to "eve", "t" to Timestamp(7, 0))))
        // The NTU2 document is keyed by the uid. Its pt and pb values are expected in post_title
        // and post_description.
        await(db.collection("NTU2").document(uid).set(mapOf("pt" to "Title", "pb" to "Body")))

        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        requestCode()
        verify(smsCode())
        waitFor("sync to finish") { login.isFinishing }
        with(PreferencesUtility) {
            assertEquals(listOf("Alice", "hi", "alice@e.ntu.edu.sg", "alice", "file:///a.jpg", "Title", "Body"),
                listOf(profile_name, profile_bio, student_email, username, image_url, post_title, post_description))
            assertTrue(is_verified)
        }
        val contacts = ContactsRoomDatabase.getDatabase(app).contactsDao()
        val conversations = ConversationRoomDatabase.getDatabase(app).conversationDao()
        val blocks = BlockRoomDatabase.getDatabase(app).blockDao()
        // Room is filled asynchronously, so all three DAOs are polled off the main thread until
        // each has its rows.
        waitFor("Room rows") { runBlocking(Dispatchers.IO) {
            contacts.getAll().size == 1 && conversations.getConversation("c") != null && blocks.getAllBlocks().size == 1 } }
        runBlocking(Dispatchers.IO) {
            assertEquals(listOf("b", "Bob", "bob", "file:///b.jpg"), contacts.getAll().map { listOf(it.uid, it.name, it.username, it.image_url) }.single())
            val c = conversations.getConversation("c")
            // The time is seconds × 1000 plus nanos ÷ 1 000 000: 12 × 1000 + 345 = 12_345 ms, with
            // the rest dropped. Likewise Timestamp(7, 0) becomes 7_000 below.
            assertEquals(listOf(3, "carol", 12_345L, 0), listOf(c.type, c.username, c.time_stamp, c.notification))
            // Y is skipped, just as contact x is, since getAll holds a single row.
            assertNull(conversations.getConversation("y"))
            assertEquals(listOf("e", "Eve", "eve", 7_000L), blocks.getAllBlocks().map { listOf(it.uid, it.name, it.username, it.time_stamp) }.single())
        }
        // firebase-iid can't reach its server here: uid and dev are merged, the old token is kept and no flag is set.
        val merged = waitForDeviceToken(uid)
        assertEquals(listOf(uid, EnumsDevice.ANDROID.type.toLong(), "old", "Alice"), listOf("uid", "dev", "dt", "pnn").map { merged[it] })
        assertFalse(PreferencesUtility.device_token)
    }
}
