package qjh.udkmeidku.Chats

import com.google.firebase.firestore.FirebaseFirestore

import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun  ChatRoomActivity.sendChatMessage(conversations: Conversation, date: Boolean, date_string: String, now_millis: Long, chat: Chats, fireStoreHashmap: MutableMap<String, Any>) {
    val id: Long
    this.conversationsDao.insert(conversations)
    // The date separator row is inserted before the message, so it comes first in the list.
    if (date) {
        getChatsViewModel().insert(
            Chats(
                type = EnumsMsg.DATE.type,
                sent = false,
                image = -1,
                chat_date = date_string,
                chat_time = now_millis,
                chats_uid = this.uid,
                f = EnumsObserver.INSERT.type
            )
        )
    }
    // This local row id is what the upload callbacks update.
    id = getChatsViewModel().insert(chat)
    FirebaseFirestore.getInstance().collection("U").document(this.uid).collection("C0")
        .add(fireStoreHashmap)
        .addOnSuccessListener { documentReference ->
            //Change Chats f to observed
            getChatsViewModel().update(2, EnumsObserver.UPDATE.type, id)
        }
        .addOnFailureListener { e ->
            getChatsViewModel().update(0, EnumsObserver.UPDATE.type, id)
        }
}
