/*
 * Drives the Explore screens under Robolectric against the database handle `db` from AppRun and
 * checks the results. The `post` helper writes a post document keyed by its uid into NTU2 or ADV.
 * `explore` then sets the student e-mail preference and taps the drawer item in MainActivity. It
 * builds ExploreActivity from the intent MainActivity started. The tests read the adapter's
 * dataSet through `titles`, or the on-screen cards through `card`, to check paging, filtering,
 * preview, reporting, contact and the post form.
 */
package qjh.udkmeidku.social

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.R
import qjh.udkmeidku.Explore.ExploreActivity
import qjh.udkmeidku.Explore.ExploreForm
import qjh.udkmeidku.Explore.ExplorePreviewActivity
import qjh.udkmeidku.Utility.PreferencesUtility
import java.util.Date

class ExploreJobsTest : AppRun() {
    /**
     * Multiplies before truncating, so fractions survive: 13.01 minutes gives 780,600 ms before
     * now, and 0.2 gives 12,000.
     */
    private fun ago(minutes: Double) = Timestamp(Date(System.currentTimeMillis() - (minutes * 60_000).toLong()))

    /** A post as another user's ExploreForm leaves it in NTU2 (or ADV), [minutes] old. */
    private fun post(uid: String, minutes: Double, sch: Int = 0, cam: Int = 0, ty: Int = 2, emex: String = "e.ntu.edu.sg",
                     ic: Boolean = false, collection: String = "NTU2") =
        await(db.collection(collection).document(uid).set(mapOf("uid" to uid, "pt" to "T$uid", "pb" to "B$uid", "um" to "u$uid",
            "ic" to ic, "t" to ago(minutes), "sch" to sch, "cam" to cam, "ty" to ty, "emex" to emex, "vws" to listOf("a", "b", "c"))))

    /** Opens Explore from MainActivity's drawer; null when the drawer refuses. */
    private fun explore(email: String?): ExploreActivity? {
        // Set before MainActivity is built, since the null case below expects the drawer to refuse
        // and show a toast.
        PreferencesUtility.student_email = email
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_explore, 0)
        // No started activity means the drawer refused, and the helper returns null.
        val next = shadowOf(main).nextStartedActivity ?: return null
        // Building from the started intent passes along whatever MainActivity put in it; idle()
        // lets the queued loads settle before callers read the list.
        return Robolectric.buildActivity(ExploreActivity::class.java, next).setup().get().also { idle() }
    }

    /**
     * The dataSet also holds items scrolled off screen, unlike `card`, which sees only attached
     * children.
     */
    private fun titles(explore: ExploreActivity) = explore.adapter.dataSet.map { it.title }

    private fun card(explore: ExploreActivity, title: String): View {
        val rv = explore.findViewById<RecyclerView>(R.id.mRecyclerView)
        // `first` throws NoSuchElementException when no attached card has this title.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == title }
    }

    @Test
    fun feedShowsAdsThenOwnSchoolKindNewestFirstAndPages() {
        signInWithProfile()
        post("ad", 1.0, collection = "ADV")
        for (i in 1..12) post("u$i", i.toDouble())
        post("q", 2.5, ty = 1)
        post("poly", 0.5, sch = 1, cam = 5)
        val explore = explore("me@e.ntu.edu.sg")!!
        // u1 to u12 are 1 to 12 minutes old, so newest first gives Tu1 to Tu8 as an eight-post
        // page after the ad. The ty 1 post and the sch 1 post are absent.
        assertEquals(listOf("Tad") + (1..8).map { "Tu$it" }, titles(explore))

        val rv = explore.findViewById<RecyclerView>(R.id.mRecyclerView)
        rv.scrollToPosition(explore.adapter.itemCount - 1)
        // 13 items means one ad plus all twelve regular posts.
        waitFor("next page") { explore.adapter.itemCount == 13 }
        assertEquals(listOf("Tad") + (1..12).map { "Tu$it" }, titles(explore))

        // a whole page of posts of another type is passed over, so the next scroll reaches older posts
        for (i in 1..10) post("skip$i", 13.0 + i / 100.0, ty = 1)
        // At 20 minutes, this post is older than the ten skipped posts, which are 13.01 to 13.10
        // minutes old.
        post("old", 20.0)
        // Each round leaves the end of the list and comes back. 14 items then means exactly one
        // older post, Told, was added.
        repeat(2) {
            rv.scrollToPosition(0)
            idle()
            rv.scrollToPosition(explore.adapter.itemCount - 1)
            idle()
        }
        waitFor("older page") { explore.adapter.itemCount == 14 }
        assertEquals("Told", titles(explore).last())

        post("u0", 0.2)
        explore.onRefresh()
        idle()
        // u0 is 0.2 minutes old, the newest, so the refreshed first page becomes Tu0 to Tu7.
        assertEquals(listOf("Tad") + (0..7).map { "Tu$it" }, titles(explore))

        // Ages of 2.02 to 2.10 minutes keep these ads older than "ad", so ads also sort newest
        // first: Tad, then Tad2 to Tad10.
        for (i in 2..10) post("ad$i", 2.0 + i / 100.0, collection = "ADV")
        explore.onRefresh() // a full page of ads still asks for one regular post
        idle()
        assertEquals(listOf("Tad") + (2..10).map { "Tad$it" } + "Tu0", titles(explore))
    }

    @Test
    fun feedFollowsTheSchoolKindOfTheEmail() {
        signInWithProfile()
        assertNull(explore(null))
        assertEquals("Please verify your student email", ShadowToast.getTextOfLatestToast())

        post("uni", 1.0)
        // sch and cam are -2 for posts from non-school domains. The feed expects those to match by
        // emex alone, so Tya never appears.
        post("poly", 2.0, sch = 1, cam = 5, emex = "mymail.sp.edu.sg")
        post("gm", 3.0, sch = -2, cam = -2, emex = "gmail.com")
        post("ya", 4.0, sch = -2, cam = -2, emex = "yahoo.com")
        var explore = explore("me@mymail.sp.edu.sg")!!
        assertEquals(listOf("Tpoly"), titles(explore))
        // The card label is expected to be "SP" for the sch 1, cam 5 post, and the bare emex
        // domain for a -2 post.
        assertEquals("SP", card(explore, "Tpoly").findViewById<TextView>(R.id.school).text.toString())
        explore = explore("me@gmail.com")!!
        assertEquals(listOf("Tgm"), titles(explore))
        assertEquals("gmail.com", card(explore, "Tgm").findViewById<TextView>(R.id.school).text.toString())
    }

    @Test
    fun tapOpensThePreviewWhichReports() {
        val me = signInWithProfile()
        post("p1", 1.0)
        post("p2", 2.0)
        val explore = explore("me@e.ntu.edu.sg")!!
        // Deleted after the feed loaded, so its card is still shown when tapped.
        await(db.collection("NTU2").document("p2").delete())
        card(explore, "Tp2").performClick()
        idle()
        assertEquals("Does not exist anymore", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(explore).nextStartedActivity)
        card(explore, "Tp1").performClick()
        idle()
        val preview = Robolectric.buildActivity(ExplorePreviewActivity::class.java, shadowOf(explore).nextStartedActivity).setup().get()
        // "3 views" matches the three entries `post` writes into vws. A post with sch 0 and cam 0
        // is expected to show "NTU".
        assertEquals(listOf("Tp1", "NTU", "3 views", "Bp1"), listOf(R.id.explore_preview_title, R.id.explore_preview_school,
            R.id.explore_number_of_views, R.id.explore_preview_description).map { preview.findViewById<TextView>(it).text.toString() })

        preview.findViewById<View>(R.id.explore_preview_report_button).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.categoryEditText).setText("rude")
        button(AlertDialog.BUTTON_POSITIVE)
        // `single` fails unless exactly one report exists. Field n holds the typed text, uid the
        // post's author, and my_uid the reporter.
        val report = await(db.collection("REPORT").get())!!.single()
        assertEquals(listOf("rude", "p1", me), listOf(report["n"], report["uid"], report["my_uid"]))
    }

    @Test
    fun contactButtonChatsRequestsOrDropsAGonePost() {
        val me = signInWithProfile()
        // With ic true, contact is expected to open a chat at once. With ic false, it is expected
        // to ask for a request message first.
        post("open", 1.0, ic = true)
        post("req", 2.0)
        post("gone", 3.0, ic = true)
        post("moved", 4.0, ic = true)
        val explore = explore("me@e.ntu.edu.sg")!!

        card(explore, "Topen").findViewById<View>(R.id.contact_text_view).performClick()
        idle()
        val chat = shadowOf(explore).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, chat.component!!.className)
        // The chat gets the post's uid and its um value as the room uid and username.
        assertEquals(listOf("open", "uopen"), listOf(chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_UID),
            chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_USERNAME)))

        card(explore, "Treq").findViewById<View>(R.id.contact_text_view).performClick()
        idle()
        val request = ShadowDialog.getLatestDialog()
        button(AlertDialog.BUTTON_POSITIVE)
        val message = request.findViewById<EditText>(R.id.categoryEditText)
        assertEquals("Write something", message.error.toString())
        // An empty message sets an error on the field and keeps the dialog open.
        assertTrue(request.isShowing)
        message.setText("hello")
        button(AlertDialog.BUTTON_POSITIVE)
        assertFalse(request.isShowing)
        val c0 = await(db.collection("U").document("req").collection("C0").get())!!.map { listOf(it["ty"], it["m"], it["uid"], it["um"]) }
        // Two documents are expected under C0: a ty -2 marker and the ty 0 message. They are
        // compared as a set, so order does not matter. Numbers read back as Long.
        assertEquals(setOf(listOf(-2L, "Chat request from explore", me, "alice"), listOf(0L, "hello", me, "alice")), c0.toSet())

        await(db.collection("NTU2").document("gone").delete())
        // "moved" still exists but now carries a newer t. The test expects it to be treated as
        // gone too.
        post("moved", 0.5, ic = true)
        for (title in listOf("Tgone", "Tmoved")) {
            card(explore, title).findViewById<View>(R.id.contact_text_view).performClick()
            idle()
            // This dialog is the platform AlertDialog, so its message is read through its shadow.
            assertEquals("Does not exist anymore", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString())
            button(AlertDialog.BUTTON_POSITIVE)
        }
        // Both gone posts are expected to leave the list after their dialogs are confirmed.
        assertEquals(listOf("Topen", "Treq"), titles(explore))
    }

    /**
     * Covers messages shown inside the layout rather than as toasts, by walking every view under
     * the decor view.
     */
    private fun shows(activity: Activity, text: String) = views(activity.window.decorView).any { (it as? TextView)?.text?.toString() == text }

    @Test
    fun exploreFormPostsKeepsTheDraftAndRemoves() {
        val me = signInWithProfile()
        // The form is expected to copy this preference into the post's u field.
        PreferencesUtility.image_url = "file:///me.jpg"
        val explore = explore("me@e.ntu.edu.sg")!!
        shadowOf(explore).clickMenuItem(R.id.action_add)
        var form = Robolectric.buildActivity(ExploreForm::class.java, shadowOf(explore).nextStartedActivity).setup().get()
        val post = db.collection("NTU2").document(me)

        form.findViewById<EditText>(R.id.title_explore_form).setText("Study group")
        shadowOf(form).clickMenuItem(R.id.action_done)
        idle()
        assertTrue(shows(form, "Title and description are required"))
        form.findViewById<EditText>(R.id.description_explore_form).setText("Maths")
        PreferencesUtility.student_email = null
        shadowOf(form).clickMenuItem(R.id.action_done)
        idle()
        assertTrue(shows(form, "Please verify your student email"))
        // Neither failed attempt, the missing description nor the missing e-mail, may create the
        // post document.
        assertFalse(await(post.get())!!.exists())

        PreferencesUtility.student_email = "me@mymail.sutd.edu.sg" // another school: the feed goes by emex
        form.findViewById<SwitchCompat>(R.id.contact_switch).isChecked = true
        shadowOf(form).clickMenuItem(R.id.action_done)
        // Checked without idle(): the form is expected to finish as soon as done is pressed.
        assertTrue(form.isFinishing)
        val doc = await(post.get())!!
        assertEquals(listOf(2L, "Study group", "Maths", "alice", 0L, true, me, -2L, -2L, "mymail.sutd.edu.sg", "file:///me.jpg"),
            listOf("ty", "pt", "pb", "um", "ci", "ic", "uid", "sch", "cam", "emex", "u").map { doc[it] })
        assertTrue(doc["t"] is Timestamp)
        explore.onRefresh()
        idle()
        // The preference now holds the sutd address, and the refreshed feed is expected to list
        // only this post.
        assertEquals(listOf("Study group"), titles(explore))

        shadowOf(explore).clickMenuItem(R.id.action_add)
        form = Robolectric.buildActivity(ExploreForm::class.java, shadowOf(explore).nextStartedActivity).setup().get()
        // The form is expected to reopen with the saved title and description filled in.
        assertEquals("Study group", form.findViewById<EditText>(R.id.title_explore_form).text.toString())
        assertEquals("Maths", form.findViewById<EditText>(R.id.description_explore_form).text.toString())
        form.findViewById<View>(R.id.remove_post).performClick()
        button(AlertDialog.BUTTON_POSITIVE)
        assertFalse(await(post.get())!!.exists())
        assertNull(PreferencesUtility.post_title)
        assertNull(PreferencesUtility.post_description)
        // Confirming removal deletes the document, clears both draft preferences and closes the
        // form.
        assertTrue(form.isFinishing)
    }
}
