/*
 * Tests the settings screen as a user reaches it, through MainActivity's drawer, together with
 * each profile action it offers. openSettings returns the ActivityController, so a test can pause
 * and resume the screen and see it show changed preferences. started checks the next activity's
 * class and builds it from its intent. sheet opens the FAB's bottom sheet and taps one item. Each
 * test prepares PreferencesUtility and the U and NTU2 documents, acts through views and menu
 * items, then polls with waitFor until stored state and views agree.
 */
package qjh.udkmeidku

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.storage.FirebaseStorage
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qjh.udkmeidku.Settings.BioActivity
import qjh.udkmeidku.Settings.EditNameActivity
import qjh.udkmeidku.Settings.EmailVerificationActivity
import qjh.udkmeidku.Settings.NotificationSoundForm
import qjh.udkmeidku.Settings.SettingsForm
import qjh.udkmeidku.Settings.UsernameActivity
import qjh.udkmeidku.Utility.PreferencesUtility
import java.io.File

/** J19-J22: the settings screen reached from MainActivity's drawer, the profile photo, name and bio. */
class SettingsJobsTest : AppRun() {

    /** Opens the settings screen as the drawer's Settings item does. */
    private fun openSettings(): ActivityController<SettingsForm> {
        // The drawer's Settings item only records a started intent. SettingsForm is built from
        // that intent by hand, since Robolectric does not launch started activities itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<NavigationView>(R.id.nav_view)
            .menu.performIdentifierAction(R.id.nav_settings, 0)
        return Robolectric.buildActivity(SettingsForm::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        // The class is asserted first, so a wrong screen fails here with a clear message rather
        // than later on a missing view.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun SettingsForm.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks [id] in the bottom sheet the FAB opens. */
    private fun SettingsForm.sheet(id: Int) {
        findViewById<View>(R.id.settings_form_fab).performClick()
        idle()
        // The sheet is looked up by the tag BottomSheetEx, and its items are found in the sheet's
        // dialog rather than in the activity's views.
        val sheet = supportFragmentManager.findFragmentByTag("BottomSheetEx") as DialogFragment
        sheet.dialog!!.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun settingsShowsProfileAndOpensItsScreens() {
        signInWithProfile()
        PreferencesUtility.profile_bio = "Hello there"
        PreferencesUtility.student_email = "alice@e.ntu.edu.sg"
        PreferencesUtility.is_verified = true
        // A file URI to a file that does not exist makes the photo load fail, so the screen falls
        // back to the name's initial, A for Alice.
        PreferencesUtility.image_url = Uri.fromFile(File(app.filesDir, "storage/gone.JPG")).toString()
        val controller = openSettings()
        val settings = controller.get()
        val label = settings.findViewById<TextView>(R.id.settings_profile_image_label)
        // waitFor is needed because the initial appears only after the failed load has been
        // reported.
        waitFor("initial after the photo failed") { label.text.toString() == "A" }
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("Alice", settings.text(R.id.name_wrap))
        assertEquals("@alice", settings.text(R.id.username_settings_form))
        assertEquals("Hello there", settings.text(R.id.my_bio_settings_form))
        val email = settings.findViewById<TextView>(R.id.my_student_email_settings)
        assertEquals("alice@e.ntu.edu.sg", email.text.toString())
        // dark_green marks a verified address. Further down, with is_verified false, the same view
        // shows not_verified_yet in dark_red.
        assertEquals(ContextCompat.getColor(app, R.color.dark_green), email.currentTextColor)
        assertEquals("Version 2.1.0", settings.text(R.id.settings_form_version_number))

        // a stored photo that loads is shown instead of the initial
        val photo = FirebaseStorage.getInstance().reference.child("profile_images/x/0.JPG")
        // The PNG is uploaded through FirebaseStorage, so image_url becomes a download URL that
        // really loads.
        await(photo.putBytes(File(pngFile().path!!).readBytes()))
        PreferencesUtility.image_url = await(photo.downloadUrl).toString()
        PreferencesUtility.is_verified = false
        // Pausing and resuming makes the screen apply the changed image_url and is_verified.
        controller.pause().resume()
        val avatar = settings.findViewById<CircleImageView>(R.id.imgb_avatar_wrap)
        waitFor("photo") { avatar.drawable != null }
        assertEquals(View.GONE, label.visibility)
        assertEquals(app.getString(R.string.not_verified_yet), email.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.dark_red), email.currentTextColor)

        // collapsing the bar shrinks the avatar
        val avatarLayout = settings.findViewById<View>(R.id.settings_form_profile_image_layout)
        // Collapsing without animation and then forcing a layout pass lets the screen react to the
        // new offset before the avatar's width is checked.
        settings.findViewById<AppBarLayout>(R.id.settings_form_app_bar).setExpanded(false, false)
        settings.window.decorView.requestLayout()
        idle()
        assertEquals(settings.resources.getDimension(R.dimen.default_collapsed_image_size).toInt(), avatarLayout.layoutParams.width)

        // nextStartedActivity removes the intent it returns, so each check sees only the screen
        // that its own click started.
        for ((id, type) in listOf(R.id.username_cell_settings_form to UsernameActivity::class.java,
                R.id.bio_settings_form to BioActivity::class.java,
                R.id.student_email_settings_form to EmailVerificationActivity::class.java,
                R.id.notification_settings_form to NotificationSoundForm::class.java)) {
            settings.findViewById<View>(id).performClick()
            assertEquals(type.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
        shadowOf(settings).clickMenuItem(R.id.action_edit_name)
        assertEquals(EditNameActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun galleryPhotoIsUploadedAndRemoved() {
        val uid = signInWithProfile()
        // The NTU2 document exists first so the upload can be seen writing u into it and the
        // removal deleting u.
        await(db.collection("NTU2").document(uid).set(mapOf("ti" to "Post")))
        // The permission is granted before the pick, as for a user who has already allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val settings = openSettings().get()
        val label = settings.findViewById<TextView>(R.id.settings_profile_image_label)
        assertEquals("A", label.text.toString()) // no photo stored: the initial
        settings.sheet(R.id.btm_gallery)
        // The ACTION_PICK intent is answered with the PNG's file URI, as a gallery would answer.
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pngFile()))
        waitFor("upload") { PreferencesUtility.image_url != null }
        val url = PreferencesUtility.image_url!!
        // Objects are written under filesDir/storage, so the upload lands at
        // profile_images/uid/0.JPG and its URL is that file's URI.
        val stored = File(app.filesDir, "storage/profile_images/$uid/0.JPG")
        assertEquals(Uri.fromFile(stored).toString(), url)
        assertTrue(stored.isFile)
        assertNotNull(settings.findViewById<CircleImageView>(R.id.imgb_avatar_wrap).drawable)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.uploading_progress_bar).visibility)
        // The same URL goes into U as the one-element list u0 and into NTU2 as u.
        waitFor("u0 and u") {
            db.collection("U").document(uid).get().result?.get("u0") == listOf(url) &&
                db.collection("NTU2").document(uid).get().result?.getString("u") == url
        }

        settings.sheet(R.id.btm_remove)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming removal deletes the stored file, drops u0 and u, clears image_url, empties
        // the avatar and shows the initial again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        waitFor("photo removed") { !stored.exists() && db.collection("U").document(uid).get().result?.data?.containsKey("u0") == false &&
            db.collection("NTU2").document(uid).get().result?.data?.containsKey("u") == false }
        assertNull(PreferencesUtility.image_url)
        assertNull(settings.findViewById<CircleImageView>(R.id.imgb_avatar_wrap).drawable)
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("A", label.text.toString())
    }

    @Test
    fun failedUploadSaysSo() {
        val uid = signInWithProfile()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // the storage cannot write the object: its folder's place is taken by a file
        File(app.filesDir, "storage/profile_images").mkdirs()
        File(app.filesDir, "storage/profile_images/$uid").writeText("")
        val settings = openSettings().get()
        settings.sheet(R.id.btm_gallery)
        val pick = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pngFile()))
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Upload failed" }
        // After the failure, image_url stays null, the initial stays visible, the progress bar is
        // hidden again and U gets no u0.
        assertNull(PreferencesUtility.image_url)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.settings_profile_image_label).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.uploading_progress_bar).visibility)
        assertFalse(db.collection("U").document(uid).get().result!!.data!!.containsKey("u0"))
    }

    @Test
    fun editNameRefusesEmptyAndSaves() {
        val uid = signInWithProfile()
        val controller = openSettings()
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit_name)
        val edit = started(controller.get(), EditNameActivity::class.java)
        val field = edit.findViewById<EditText>(R.id.edit_name_setup)
        assertEquals("Alice", field.text.toString())
        // An empty name only shows a toast; the screen stays open and the stored name is
        // unchanged.
        field.setText("")
        shadowOf(edit).clickMenuItem(R.id.action_done)
        assertEquals("Name is required.", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        assertEquals("Alice", PreferencesUtility.profile_name)

        field.setText("Bob")
        // Saving finishes the screen and updates profile_name right away, while pnn in U is
        // written later, hence the wait. um stays the one-element list that signInWithProfile
        // stored.
        shadowOf(edit).clickMenuItem(R.id.action_done)
        assertTrue(edit.isFinishing)
        assertEquals("Bob", PreferencesUtility.profile_name)
        waitFor("pnn") { db.collection("U").document(uid).get().result?.getString("pnn") == "Bob" }
        assertEquals(listOf("alice"), db.collection("U").document(uid).get().result!!.get("um"))
        // After pause and resume, the settings screen shows the new name.
        controller.pause().resume()
        assertEquals("Bob", controller.get().text(R.id.name_wrap))
    }

    @Test
    fun bioIsSaved() {
        val uid = signInWithProfile()
        val controller = openSettings()
        controller.get().findViewById<View>(R.id.bio_settings_form).performClick()
        val bio = started(controller.get(), BioActivity::class.java)
        bio.findViewById<EditText>(R.id.bio_setup).setText("Likes chess")
        // Done saves the bio to profile_bio at once and to pbio in U later; resuming settings then
        // shows it.
        shadowOf(bio).clickMenuItem(R.id.action_done)
        assertTrue(bio.isFinishing)
        assertEquals("Likes chess", PreferencesUtility.profile_bio)
        waitFor("pbio") { db.collection("U").document(uid).get().result?.getString("pbio") == "Likes chess" }
        controller.pause().resume()
        assertEquals("Likes chess", controller.get().text(R.id.my_bio_settings_form))
    }
}
