/*
 * A Room entity with one row per conversation in small_chat_conversation, keyed by uid.
 * ConversationDao sorts these rows by time_stamp, sets type to 16 when it clears msg and
 * image_url, and sets notification back to 0.
 */
package qjh.udkmeidku.Conversation

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity (tableName = "small_chat_conversation")
class Conversation(
    @PrimaryKey val uid: String,
    @ColumnInfo(name = "type") var type: Int,
    @ColumnInfo(name = "msg") var msg: String?,
    @ColumnInfo(name = "image_url") var image_url: String?,
    @ColumnInfo(name = "name") var name: String?,
    @ColumnInfo(name = "username") var username: String,
    @ColumnInfo(name = "time_stamp") var time_stamp: Long,
    @ColumnInfo(name = "is_admin") var isAdmin: Boolean,
    @ColumnInfo(name = "student_email") var student_email: String?,
    @ColumnInfo(name = "notification") var notification: Int) {

}
