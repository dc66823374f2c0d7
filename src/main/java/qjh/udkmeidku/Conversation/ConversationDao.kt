/*
 * The Room queries over small_chat_conversation used by the conversation screens.
 * getAllConversation returns LiveData ordered by newest time_stamp first, which Room re-emits
 * after the table changes. The suspend methods delete rows or change single columns by uid.
 * getConversation, insert and update are blocking calls, so Room's main-thread check rejects them
 * on the UI thread.
 */
package qjh.udkmeidku.Conversation

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ConversationDao {
    /**
     * DESC ordering puts the largest time_stamp first; for example 1700 is shown before 1500.
     */
    @Query("SELECT * FROM small_chat_conversation ORDER BY time_stamp DESC")
    fun getAllConversation(): LiveData<List<Conversation>>

    /**
     * The result is declared non-null, so a uid with no row gives no Conversation.
     */
    @Query("SELECT * FROM small_chat_conversation WHERE uid = :uid")
    fun getConversation(uid: String) : Conversation

    /**
     * REPLACE overwrites the row with the same uid, so inserting an existing uid updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(conversation: Conversation)

    @Update
    fun update(conversation: Conversation)

    @Delete
    suspend fun delete(conversation: Conversation)

    @Query("DELETE FROM small_chat_conversation")
    suspend fun deleteAll()

    @Query("DELETE FROM small_chat_conversation WHERE uid = :uid")
    suspend fun deleteConversation(uid: String)

    /**
     * The row is kept; only its last message is removed, and type 16 marks that state.
     */
    @Query("UPDATE small_chat_conversation SET msg = NULL, image_url = NULL, type = 16 WHERE uid = :uid")
    suspend fun clearLatestMessage(uid: String)

    @Query("UPDATE small_chat_conversation SET notification = 0 WHERE uid = :uid")
    suspend fun resetNotification(uid: String)
}
