/*
 * Inserts a chat message through the DAO, first adding a date-type row when the flag the caller
 * passes in is true.
 */
package qjh.udkmeidku

import kotlin.jvm.internal.Ref

import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsDao
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun insertMessage7(
    addDate: Ref.BooleanRef, chatsDao: ChatsDao, uid: String,
    msg: String, milliseconds: Long, chat: Chats
) {
    // Insert a date row ahead of the message when requested
    if (addDate.element) {
        // The date row takes the same uid, msg and milliseconds as the call; the flag stays
        // unchanged.
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg,
                null, null, null, null, null, milliseconds, null, null,
                EnumsObserver.INSERT.type
            )
        )
    }
    // The message is inserted in every case.
    chatsDao.insert(chat)
}
