/*
 * Drives student email verification through the real screens. openVerification reaches
 * EmailVerificationActivity through the drawer and the settings screen. submit types an address
 * and presses Done, and sentLinks reads the sign-in links that FirebaseAuth logs. Each test then
 * checks what PreferencesUtility, the screen's views and the U and NTU2 documents hold at each
 * step: a refused address, a link opened through MainActivity, and removal of the verification.
 */
package qjh.udkmeidku

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import qjh.udkmeidku.Settings.EmailVerificationActivity
import qjh.udkmeidku.Settings.SettingsForm
import qjh.udkmeidku.Utility.PreferencesUtility

/** J23: student email verification by sign-in link, from the settings screen to MainActivity and back. */
class EmailVerificationJobsTest : AppRun() {

    /** Opens the verification screen as the user does: drawer Settings, then the student email cell. */
    private fun openVerification(): EmailVerificationActivity {
        // MainActivity comes first because settings are reached only through its drawer; idle lets
        // its start-up work run before the menu action fires.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        // Each screen is built from the intent the previous one started, so it receives exactly
        // the extras that screen passed.
        val settings = Robolectric.buildActivity(SettingsForm::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.student_email_settings_form).performClick()
        return Robolectric.buildActivity(EmailVerificationActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun EmailVerificationActivity.submit(email: String) {
        findViewById<EditText>(R.id.email_verification_edittext).setText(email)
        shadowOf(this).clickMenuItem(R.id.action_done)
        idle()
    }

    /**
     * Each sent link is logged under the FirebaseAuth tag with a message that starts with "Sign-in
     * link", and the URL follows the first ": ".
     */
    private fun sentLinks() = ShadowLog.getLogsForTag("FirebaseAuth").filter { it.msg.startsWith("Sign-in link") }

    @Test
    fun invalidAndStaffAddressesAreRefused() {
        signInWithProfile()
        val verification = openVerification()
        // A string with no @ is expected to be refused with an error on the field itself.
        verification.submit("alice.e.ntu.edu.sg")
        assertEquals("Invalid email address", verification.findViewById<EditText>(R.id.email_verification_edittext).error)

        // A well-formed address on the staff domain is refused with a dialog instead. The last two
        // asserts show that neither refusal sends a link or stores the email.
        verification.submit("alice@ntu.edu.sg")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("NTU staff is currently not supported in this app",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(sentLinks().isEmpty())
        assertNull(PreferencesUtility.student_email)
    }

    @Test
    fun openedLinkVerifiesAndRemoveClearsIt() {
        val uid = signInWithProfile()
        // The NTU2 document is written first so the removal at the end can be seen deleting it.
        await(db.collection("NTU2").document(uid).set(mapOf("ti" to "Post")))
        val verification = openVerification()
        verification.submit("alice@e.ntu.edu.sg")
        // The wait ends once the address is stored in preferences; only then are the info text and
        // the single logged link checked.
        waitFor("link sent") { PreferencesUtility.student_email == "alice@e.ntu.edu.sg" }
        assertEquals("Email link sent.", verification.findViewById<TextView>(R.id.email_verification_info).text.toString())
        val link = sentLinks().single().msg.substringAfter(": ")
        // Sending the link does not verify yet; is_verified stays false until the link is opened.
        assertFalse(PreferencesUtility.is_verified)

        // opening the email's link starts MainActivity with it as the data
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // Opening the link in MainActivity sets is_verified. The U document then gains veri with
        // the full address and emex with what follows the @, here e.ntu.edu.sg.
        waitFor("verified") { PreferencesUtility.is_verified }
        val user = db.collection("U").document(uid)
        waitFor("veri and emex") {
            user.get().result?.let { it.getString("veri") == "alice@e.ntu.edu.sg" && it.getString("emex") == "e.ntu.edu.sg" } == true
        }
        val next = shadowOf(main).nextStartedActivity
        // After verifying, MainActivity starts EmailVerificationActivity, which now shows the
        // verified text and hides the input field.
        assertEquals(EmailVerificationActivity::class.java.name, next.component!!.className)
        val verified = Robolectric.buildActivity(EmailVerificationActivity::class.java, next).setup().get()
        assertEquals("Your student email is verified.", verified.findViewById<TextView>(R.id.email_verification_info).text.toString())
        assertEquals(View.GONE, verified.findViewById<View>(R.id.email_verification_edittext).visibility)

        // On the verified screen, Done asks whether to remove the verification. Confirming
        // finishes the screen, clears both preferences, deletes the NTU2 document and drops veri
        // and emex from U, while pnn is left in place.
        shadowOf(verified).clickMenuItem(R.id.action_done)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(verified.isFinishing)
        assertNull(PreferencesUtility.student_email)
        assertFalse(PreferencesUtility.is_verified)
        waitFor("verification removed") {
            db.collection("NTU2").document(uid).get().result?.exists() == false &&
                user.get().result?.data?.keys?.intersect(setOf("veri", "emex"))?.isEmpty() == true
        }
        assertEquals("Alice", user.get().result!!.getString("pnn"))
    }
}
