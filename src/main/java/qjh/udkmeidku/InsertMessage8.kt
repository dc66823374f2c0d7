/*
 * Writes a chat message through the DAO, with an optional date row inserted ahead of it when the
 * shared flag is set.
 */
package qjh.udkmeidku

import kotlin.jvm.internal.Ref

import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsDao
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun insertMessage8(
    addDate: Ref.BooleanRef, chatsDao: ChatsDao, uid: String,
    msg: String, milliseconds: Long, chat: Chats
) {
    // Insert a date row ahead of the message when requested
    if (addDate.element) {
        // The date row copies uid, msg and milliseconds from the arguments; this function never
        // resets the flag.
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg,
                null, null, null, null, null, milliseconds, null, null,
                EnumsObserver.INSERT.type
            )
        )
    }
    // The awaited date insert finishes before this one begins.
    chatsDao.insert(chat)
}
