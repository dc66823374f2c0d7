/*
 * Holds one stored contact as ContactsSQL writes and reads it.
 */
package qjh.udkmeidku.Contacts.depreciated

class ContactsModel(
    val uid: String,
    val name: String,
    val username: String,
    val image_url: String?,
    val student_email: String?
) {

}
