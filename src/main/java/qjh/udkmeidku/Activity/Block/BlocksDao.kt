/*
 * Room access to the Blocks table: suspend insert and delete, and blocking reads of every row or
 * one row by uid.
 */
package qjh.udkmeidku.Activity.Block

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BlocksDao {
    @Delete
    suspend fun delete(b: Blocks)

    /**
     * With IGNORE, inserting an existing uid keeps the stored row and returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(b: Blocks): Long

    @Query("SELECT * FROM Blocks")
    fun getAllBlocks(): List<Blocks>

    @Query("SELECT * FROM Blocks WHERE uid = :uid LIMIT 1")
    fun getBlock(uid: String): Blocks?

}
