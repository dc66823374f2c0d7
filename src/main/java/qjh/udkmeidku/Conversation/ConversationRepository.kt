/*
 * Passes conversation reads and writes straight through to ConversationDao, exposing the full list
 * as LiveData obtained once at construction.
 */
package qjh.udkmeidku.Conversation

import androidx.lifecycle.LiveData

class ConversationRepository(private val conversationDao: ConversationDao) {

    val allConversations: LiveData<List<Conversation>> = conversationDao.getAllConversation()

    /**
     * Not suspending, so the insert runs on the caller's thread.
     */
    fun insert(conversation : Conversation) {
        conversationDao.insert(conversation)
    }

    suspend fun delete(conversation: Conversation) {
        conversationDao.delete(conversation)
    }

    /**
     * Also blocks the calling thread until the row is read.
     */
    fun getConversation(uid: String) : Conversation {
        return conversationDao.getConversation(uid)
    }

    suspend fun resetNotification(uid: String) {
        conversationDao.resetNotification(uid)
    }

    suspend fun clearLatestMessage(uid:String) {
        conversationDao.clearLatestMessage(uid)
    }
}
