/*
 * Handles taps and long-presses on chat rows in the chat room: a tap hides the keyboard, and a
 * long-press fills the supplied context menu with actions for that chat.
 */
package qjh.udkmeidku.Chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ContextMenu

import qjh.udkmeidku.Enums.EnumsMsg

class ChatRoomItemClickListener(activity: ChatRoomActivity) : ChatsListAdapter.OnItemClickListener {
    val activity: ChatRoomActivity = activity
    override fun onItemClick(chat: Chats) {
        activity.hidekeyboard()
    }
    override fun onItemLongClick(chat: Chats, contextMenu: ContextMenu) {
        // Copy is offered only when the chat's type equals EnumsMsg.MSG.type, so every other type
        // gets only the delete entry.
        if(chat.type == EnumsMsg.MSG.type){
            contextMenu.add("Copy").setOnMenuItemClickListener {
                val clipboard: ClipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The chat's msg text goes to the clipboard as plain text under the label "label".
                val clip = ClipData.newPlainText("label", chat.msg)
                clipboard.setPrimaryClip(clip)
                true
            }
        }
        // Added for every chat type; the row is removed through the activity's view model, and
        // returning true marks the click as handled.
        contextMenu.add("Delete for me").setOnMenuItemClickListener {
            activity.chatsViewModel.delete(chat)
            true
        }
    }
}
