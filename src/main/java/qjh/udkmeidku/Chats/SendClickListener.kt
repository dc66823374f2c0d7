/*
 * Click handler for the chat room's send button. It turns the typed text into a local Chats row
 * and a Firestore message map, then hands both to SendMessageCoroutine on GlobalScope. If the
 * local conversations DAO has no entry for this uid, it first merges a conversation document under
 * the current user's CONVO collection. The activity's reply is read into both the row and the map
 * before closeReply runs, so that order must hold.
 */
package qjh.udkmeidku.Chats

import android.view.View
import android.widget.EditText

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Enums.EnumsConversation
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver
import qjh.udkmeidku.R
import qjh.udkmeidku.SoundManager
import qjh.udkmeidku.Utility.PreferencesUtility

class SendClickListener(activity: ChatRoomActivity): View.OnClickListener {

    val activity = activity
    override fun onClick(view: View) {
        val text = activity.findViewById<EditText>(R.id.chat_msg_edit_text)
        val msg: String = text.text.toString()
        // Empty input sends nothing, but whitespace-only text still counts as a message.
        if (msg == "") {
            return
        }

        val this_time_stamp = System.currentTimeMillis()
        // One millisecond time stamp is shared by the local row, the conversation entry and the
        // new-day check. send_index starts at 1 and observer at INSERT.
        val new_chat = Chats(msg = msg, isMine = true, voice_url = null, image_url = null, video_url = null, type = EnumsMsg.MSG.type, uid = activity.uid, reply = activity.reply, time_stamp = this_time_stamp, observer = EnumsObserver.INSERT.type, send_index = 1, document_id = null, timer = null, cache_id = null)
        SoundManager(activity).playSound(R.raw.outgoing)
        val conversation = Conversation(activity.uid, EnumsConversation.NORMAL.type, msg, activity.image_url, activity.name, activity.username, this_time_stamp, activity.isAdmin, activity.student_email, 0)

        //adding to conversations
        val dataBaseConversations = activity.conversationsDao.getConversation(activity.uid)
        if (dataBaseConversations == null) {
            val document_ref= mutableMapOf("ty" to EnumsConversation.NORMAL.type, "ci" to 0, "si" to 0, "t" to FieldValue.serverTimestamp(), "uid" to activity.uid, "um" to activity.username)
            if (activity.image_url != null) {
                document_ref["u"] = activity.image_url!!
            }
            // SetOptions.merge keeps any fields already on the document. The !! on currentUser
            // throws if no one is signed in.
            FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("CONVO").document(activity.uid).set(document_ref, SetOptions.merge())
        }

        // first message when there is no previous chat or the last one is from an earlier day
        val first = activity.startsNewDay(this_time_stamp)
        activity.findViewById<EditText>(R.id.chat_msg_edit_text).setText("")
        val current_uid: String = FirebaseAuth.getInstance().currentUser!!.uid
        val username: String? = PreferencesUtility.username
        val hashMap: MutableMap<String, Any>
        // The server fills in t. um falls back to a fixed text when no username is stored.
        hashMap = mutableMapOf("ci" to 0, "m" to msg, "uid" to current_uid, "ty" to EnumsMsg.MSG.type, "t" to FieldValue.serverTimestamp(), "um" to (if (username!=null) username else "opps error"))
        if (activity.reply!=null)
            hashMap["mr"] = activity.reply!!
        activity.closeReply()
        GlobalScope.launch(block = SendMessageCoroutine(this, conversation = conversation, first_conversation = first, msg = msg, this_time_stamp = this_time_stamp, new_chat = new_chat, hashMap = hashMap))
    }
}
