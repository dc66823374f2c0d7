package qjh.udkmeidku.Activity.Block

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Blocks")
class Blocks(
    @PrimaryKey
    val uid: String,
   var name: String?,
    val time_stamp: Long?,
    var username: String,
    // The column BlockRoomDatabase.MIGRATION_1_2 adds; new blocks are not admins.
    var isAdmin: Boolean = false
)
