/*
 * Inserts the given contact through the activity's contacts DAO inside a suspending call.
 */
package qjh.udkmeidku.Chats

import qjh.udkmeidku.Contacts.Contacts

suspend fun ChatRoomActivity.insertContact(contacts: Contacts, hashMap: MutableMap<Any?, Any?>){
    contactsDao.insert(contacts)
}
