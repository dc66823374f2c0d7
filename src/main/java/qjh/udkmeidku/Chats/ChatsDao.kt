package qjh.udkmeidku.Chats

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatsDao {
    /**
     * With REPLACE, inserting a row whose id already exists overwrites that row. An id of 0 lets
     * Room generate a new one, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chat: Chats): Long

    @Query("DELETE FROM Chats WHERE uid = :uid")
    suspend fun clear(uid: String)

    @Delete
    suspend fun delete(chat: Chats)

    @Query("DELETE FROM CHATS")
    suspend fun deleteAll()

    /**
     * Rows are ordered by time_stamp, oldest first. The LiveData emits again whenever the table
     * changes.
     */
    @Query("SELECT * FROM Chats WHERE uid = :uid ORDER BY time_stamp ASC")
    fun getAllChats(uid: String): LiveData<List<Chats>>

    @Query("SELECT COUNT(*) FROM Chats WHERE uid = :uid")
    suspend fun countChatById(uid: String): Int

    /**
     * Both updates match one row by id and change only send_index and observer; the overload below
     * also sets image_url.
     */
    @Query("UPDATE Chats SET send_index = :send_index, observer = :observer_id WHERE id = :id")
    suspend fun update(send_index: Int, observer_id: Int, id: Long)

    @Query("UPDATE Chats SET send_index = :send_index, observer = :observer_id, image_url = :url WHERE id = :id")
    suspend fun update(send_index: Int, observer_id: Int, id: Long, url: String)
}
