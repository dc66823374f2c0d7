/*
 * Stores one chat message through the DAO, first adding a separate date row when the caller's
 * shared flag is set.
 */
package qjh.udkmeidku

import kotlin.jvm.internal.Ref

import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsDao
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun insertMessage4(
    addDate: Ref.BooleanRef, chatsDao: ChatsDao, uid: String,
    msg: String, milliseconds: Long, chat: Chats
) {
    // Insert a date row ahead of the message when requested
    if (addDate.element) {
        // The date row reuses this message's uid, text and time; the flag is only read here and
        // never cleared.
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg,
                null, null, null, null, null, milliseconds, null, null,
                EnumsObserver.INSERT.type
            )
        )
    }
    // Runs after the date insert, so the date row is written first.
    chatsDao.insert(chat)
}
