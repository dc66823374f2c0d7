package qjh.udkmeidku.Chats

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id 0, Room assigns the key on insert. send_index and observer are changed after insert.
 */
@Entity(tableName = "Chats")
class Chats(@PrimaryKey(autoGenerate = true) val id:Long = 0, val uid: String, val type: Int, val isMine: Boolean, var send_index: Int, val msg: String?, val voice_url: String?, val image_url: String?, val video_url: String?, val reply: String?, val document_id: String?, val time_stamp: Long, val timer: Int?, val cache_id: String?, var observer: Int)
