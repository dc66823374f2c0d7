package qjh.udkmeidku.Chats

import kotlinx.coroutines.CoroutineScope

import qjh.udkmeidku.Conversation.Conversation

/**
 * The block SendClickListener launches: it sends new_chat through sendChatMessage, with msg as
 * the text of the date row that is added when first_conversation is true.
 */
fun SendMessageCoroutine(
    listener: SendClickListener,
    conversation: Conversation,
    first_conversation: Boolean,
    msg: String,
    this_time_stamp: Long,
    new_chat: Chats,
    hashMap: MutableMap<String, Any>
): suspend CoroutineScope.() -> Unit = {
    listener.activity.sendChatMessage(conversation, first_conversation, msg, this_time_stamp, new_chat, hashMap)
}
