/*
 * Saves a chat message through the DAO, and may first save a date row built from the same uid,
 * text and timestamp.
 */
package qjh.udkmeidku

import kotlin.jvm.internal.Ref

import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsDao
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun insertMessage5(
    addDate: Ref.BooleanRef,
    chatsDao: ChatsDao,
    uid: String,
    msg: String,
    milliseconds: Long,
    chat: Chats
) {
    // Insert a date row ahead of the message when requested
    if (addDate.element) {
        // The flag is read but left unchanged, so the caller decides when to stop adding date
        // rows.
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg,
                null, null, null, null, null, milliseconds, null, null,
                EnumsObserver.INSERT.type
            )
        )
    }
    // Because each insert is awaited in turn, the message row always follows its date row.
    chatsDao.insert(chat)
}
