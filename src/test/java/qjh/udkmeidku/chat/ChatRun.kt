package qjh.udkmeidku.chat

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import qjh.udkmeidku.AppRun
import qjh.udkmeidku.MainActivity
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.R
import java.time.Duration

/** Chat helpers: the signed-in user "me" with MainActivity open, another user writing to my C0, Room and sound probes. */
abstract class ChatRun : AppRun() {
    lateinit var me: String
    lateinit var main: MainActivity
    /** Every media player the app creates. */
    val players = ArrayList<ShadowMediaPlayer>()

    fun startMain() {
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        me = signInWithProfile()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** Players of [raw] that were started (a started sound completes and is released as the clock moves on). */
    fun played(raw: Int) = players.count { it.sourceResId == raw && it.state.name in setOf("STARTED", "PLAYBACK_COMPLETED", "END") }

    /** Another user sends to my C0 as SendClickListener does. */
    fun receive(from: String, m: String?, ty: Int = 0, t: Any = FieldValue.serverTimestamp(), extra: Map<String, Any> = emptyMap()) {
        val doc = HashMap<String, Any>(extra)
        doc["uid"] = from; doc["ty"] = ty; doc["t"] = t; doc["um"] = "u_$from"
        if (m != null) doc["m"] = m
        await(c0().add(doc))
    }

    /** Long-presses [view] and returns its context menu's titles, choosing [pick] when given. */
    fun longPress(view: View, pick: String? = null): List<String> {
        view.performLongClick()
        idle()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val titles = List(menu.adapter.count) { menu.adapter.getItem(it).toString() }
        if (pick != null) menu.clickOnItem(titles.indexOf(pick))
        idle()
        return titles
    }

    /** Presses the positive button of the confirmation the app shows. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun c0() = db.collection("U").document(me).collection("C0")
    fun c0Count() = await(c0().get())!!.size()

    /** Stored chats of [uid] in insertion order, as "type:msg:send_index" (or the given [columns]). */
    fun rows(uid: String, columns: String = "type || ':' || ifnull(msg, 'null') || ':' || send_index"): List<String?> =
        ChatsRoomDatabase.getDatabase(app).openHelper.readableDatabase
            .query("SELECT $columns FROM Chats WHERE uid = ? ORDER BY id", arrayOf<Any>(uid))
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    fun mainList(): RecyclerView = main.findViewById(R.id.main_conversation_recyclerView)

    fun convo(uid: String): Conversation? = ConversationRoomDatabase.getDatabase(app).conversationDao().getConversation(uid)

    /** The view holder at [position] once the list has laid it out. */
    fun holder(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        list.scrollToPosition(position)
        waitFor("row $position") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            list.findViewHolderForAdapterPosition(position) != null
        }
        return list.findViewHolderForAdapterPosition(position)!!
    }
}
