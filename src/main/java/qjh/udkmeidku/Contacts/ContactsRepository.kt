/*
 * Forwards inserts and deletes to the DAO and exposes the DAO's contact list, which is read once
 * at construction.
 */
package qjh.udkmeidku.Contacts

import androidx.lifecycle.LiveData

class ContactsRepository(private val contactsDao: ContactsDao) {
    val allContacts: LiveData<List<Contacts>> = contactsDao.getAllContacts()

    suspend fun insert(c: Contacts) {
        contactsDao.insert(c)
    }
    suspend fun delete(c: Contacts){
        contactsDao.delete(c)
    }
}
