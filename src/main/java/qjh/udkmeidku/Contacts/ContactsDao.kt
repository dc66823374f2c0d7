/*
 * Room access to contact_table: insert or replace, single or bulk delete, and reads ordered by
 * name ascending. getAllContacts gives LiveData that re-emits whenever the table changes, getAll
 * gives a one-time list, and getContacts looks up one row by uid without suspending.
 */
package qjh.udkmeidku.Contacts

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactsDao {

    /**
     * REPLACE overwrites the row with the same uid, so inserting an existing contact updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: Contacts)

    @Query("DELETE FROM contact_table")
    suspend fun deleteAll()


    @Query("SELECT * FROM contact_table ORDER BY name ASC")
    fun getAllContacts(): LiveData<List<Contacts>>

    @Query("SELECT * FROM contact_table ORDER BY name ASC")
    suspend fun getAll(): List<Contacts>

    @Delete
    suspend fun delete(contact : Contacts)

    @Query("SELECT * FROM contact_table WHERE uid = :uid")
    fun getContacts(uid: String): Contacts


}
