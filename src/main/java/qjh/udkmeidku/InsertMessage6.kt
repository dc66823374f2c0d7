/*
 * Persists a chat message via the DAO, preceded by an extra date-type row when the caller-held
 * boolean reference is true.
 */
package qjh.udkmeidku

import kotlin.jvm.internal.Ref

import qjh.udkmeidku.Chats.Chats
import qjh.udkmeidku.Chats.ChatsDao
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver

suspend fun insertMessage6(
    addDate: Ref.BooleanRef,
    chatsDao: ChatsDao,
    uid: String,
    msg: String,
    milliseconds: Long,
    chat: Chats
) {
    // Insert a date row ahead of the message when requested
    if (addDate.element) {
        // Apart from uid, msg and milliseconds, every field of the date row is a literal or null,
        // so date rows differ only in those three values.
        chatsDao.insert(
            Chats(
                0,
                uid,
                EnumsMsg.DATE.type,
                false,
                -1,
                msg,
                null,
                null,
                null,
                null,
                null,
                milliseconds,
                null,
                null,
                EnumsObserver.INSERT.type
            )
        )
    }
    // The message itself is inserted in every case, whether or not a date row was added.
    chatsDao.insert(chat)
}
