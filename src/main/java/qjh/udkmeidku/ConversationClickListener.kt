/*
 * Turns taps on a conversation row into opening its chat room, and long presses into a context
 * menu with Delete and Clear, each behind a confirmation dialog. Local database and view-model
 * work runs in GlobalScope coroutines, while intents, dialogs and the remote delete run on the
 * calling thread. A click sets the activity's isClick flag, so later taps are ignored until other
 * code clears it.
 */
package qjh.udkmeidku

import android.content.DialogInterface
import android.content.Intent
import android.view.ContextMenu
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationListAdapter

class ConversationClickListener(private val activity: MainActivity) :
    ConversationListAdapter.OnItemClickListener {

    override fun onItemClick(current: Conversation) {
        // The activity-wide isClick flag stops a double tap from opening two chat rooms; this
        // class only sets it and never resets it.
        if (activity.isClick) return
        activity.isClick = true
        GlobalScope.launch {
            resetNotificationOnItemClick(activity.conversationViewModel, current)
            // Remote history is fetched only when fewer than 20 messages for this uid are stored
            // locally: 5 cached messages trigger a download, 20 do not.
            if (activity.chatsDao.countChatById(current.uid) < 20)
                activity.downloadChatRoomMessages(current.uid)
        }
        // Set before startActivity so the static uid is already in place when the chat room
        // starts.
        ChatRoomActivity.CURRENT_UID = current.uid
        val intent = Intent(activity.applicationContext, ChatRoomActivity::class.java)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_UID, current.uid)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, current.username)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_NAME, current.name)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL, current.image_url)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_STUDENT_EMAIL, current.student_email)
        intent.putExtra(ChatRoomActivity.CHAT_ROOM_IS_ADMIN, current.isAdmin)
        activity.startActivity(intent)
    }

    override fun onItemLongClick(current: Conversation, contextMenu: ContextMenu) {
        contextMenu.add("Delete").setOnMenuItemClickListener {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Are you sure?")
            builder.setMessage("Conversation will be deleted forever.")
            // Removes both the cached messages and the conversation entry; the Firestore delete
            // below starts without waiting for this coroutine.
            builder.setPositiveButton("Delete") { _, _ ->
                GlobalScope.launch {
                    activity.chatsDao.clear(current.uid)
                    activity.conversationViewModel.delete(current)
                }
                // Remove the conversation from the signed-in user's remote list as well
                // Needs a signed-in user; currentUser!! throws otherwise.
                FirebaseFirestore.getInstance().collection("U")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid).collection("CONVO")
                    .document(current.uid).delete()
            }
            builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
            // Returning true marks the menu click as handled.
            true
        }
        contextMenu.add("Clear").setOnMenuItemClickListener {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Are you sure?")
            builder.setMessage("Chat history will be deleted forever.")
            // Unlike Delete, the conversation stays in the list; only its unread count,
            // latest-message preview and cached messages are wiped.
            builder.setPositiveButton("Delete") { _, _ ->
                GlobalScope.launch {
                    activity.conversationViewModel.resetNotification(current.uid)
                    activity.conversationViewModel.clearLatestMessage(current.uid)
                    activity.chatsDao.clear(current.uid)
                }
            }
            builder.setNeutralButton("Cancel") { dialog, _ -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
            true
        }
    }

}
