/*
 * Room entity storing one contact per row of contact_table, keyed by uid, with the fields
 * AddContactsActivity returns: name, username, optional image URL and student email, and an admin
 * flag.
 */
package qjh.udkmeidku.Contacts

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_table")
class Contacts {

    /**
     * The key is a val, so a contact's uid cannot change after construction.
     */
    @PrimaryKey
    val uid:String
    var name:String
    var username:String
    var image_url:String?
    var student_email:String?
    var isAdmin: Boolean

    constructor(uid: String, name:String, username: String,
                image_url:String?, student_email:String?, isAdmin:Boolean){
        this.uid = uid
        this.name = name
        this.username = username
        this.image_url = image_url
        this.student_email = student_email
        this.isAdmin = isAdmin
    }

}
