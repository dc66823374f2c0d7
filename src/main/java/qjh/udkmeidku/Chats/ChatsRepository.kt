/*
 * Pass-through over ChatsDao: each suspend method forwards to the matching DAO call. allChats is
 * fetched once, for the uid given at construction.
 */
package qjh.udkmeidku.Chats

import androidx.lifecycle.LiveData

class ChatsRepository (private val chatDao: ChatsDao, uid: String) {

    val allChats: LiveData<List<Chats>> = chatDao.getAllChats(uid)

    suspend fun insert(chat: Chats) : Long {
        return chatDao.insert(chat)
    }

    suspend fun delete(chat: Chats) {
        chatDao.delete(chat)
    }

    /**
     * clear takes its own uid, which may differ from the one allChats watches.
     */
    suspend fun clear(uid: String) {
        chatDao.clear(uid)
    }

    suspend fun update(send_index: Int, observer_id: Int, id: Long) {
        chatDao.update(send_index, observer_id, id)
    }

    suspend fun updateImage(send_index: Int, observer_id: Int, id: Long, url: String) {
        chatDao.update(send_index, observer_id, id, url)
    }

}
