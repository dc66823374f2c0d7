/*
 * Saves the conversation, optionally inserts a date separator row, inserts the message locally,
 * then uploads the supplied map to the "C0" subcollection under this.uid. The row id returned by
 * the local insert is used to update that row's status once the upload completes.
 */
package qjh.udkmeidku.Chats

import com.google.firebase.firestore.FirebaseFirestore

import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun  ChatRoomActivity.sendChatMessage(conversations: Conversation, date: Boolean, date_string: String, now_millis: Long, chat: Chats, fireStoreHashmap: MutableMap<String, Any>) {
    val id: Long
    this.conversationsDao.insert(conversations)
    // The separator row uses isMine false, send_index -1 and the message's timestamp, so it sits
    // at the same time as the message.
    if (date) {
        chatsViewModel.insert(
            Chats(
                type = EnumsMsg.DATE.type,
                isMine = false,
                send_index = -1,
                msg = date_string,
                time_stamp = now_millis,
                uid = this.uid,
                observer = EnumsObserver.INSERT.type,
                voice_url = null, image_url = null, video_url = null, reply = null, document_id = null, timer = null, cache_id = null
            )
        )
    }
    // The id must exist before the upload starts, so both callbacks can target this row.
    id = chatsViewModel.insert(chat)
    FirebaseFirestore.getInstance().collection("U").document(this.uid).collection("C0")
        .add(fireStoreHashmap)
        .addOnSuccessListener { documentReference ->
            //Change Chats observer to updated
            chatsViewModel.update(2, EnumsObserver.UPDATE.type, id)
        }
        .addOnFailureListener { e ->
            chatsViewModel.update(0, EnumsObserver.UPDATE.type, id)
        }
}
