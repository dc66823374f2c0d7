/*
 * Checks the first launch with nobody signed in: MainActivity hands over to LoginActivity, and
 * that screen, built from the very intent MainActivity fired, shows the phone field and a "Send
 * code" button.
 */
package qjh.udkmeidku

import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import qjh.udkmeidku.Activity.Login.LoginActivity

class StartTest : AppRun() {
    @Test
    fun nobodySignedInHandsOverToSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the queued main-looper work so the start request exists before it is read.
        idle()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<EditText>(R.id.fieldPhoneNumber).visibility)
        assertEquals("Send code", login.findViewById<Button>(R.id.buttonStartVerification).text.toString())
    }
}
