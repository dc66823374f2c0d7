/*
 * Room database holding the Chats table, built lazily as a single process-wide instance named
 * chats_database. getDatabase uses double-checked locking on the companion. INSTANCE is @Volatile,
 * so an instance written inside the lock is seen by later unlocked reads.
 */
package qjh.udkmeidku.Chats

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Chats::class], version = 1, exportSchema = false)
abstract class ChatsRoomDatabase() : RoomDatabase() {
    abstract fun chatsDao() : ChatsDao

    companion object {
        @Volatile
        private var INSTANCE: ChatsRoomDatabase? = null

        fun getDatabase(context: Context) : ChatsRoomDatabase {
            if (INSTANCE!=null)
                return INSTANCE!!
            else {

                synchronized(this) {
                    // Another thread may have built it while this one waited for the lock.
                    INSTANCE?.let { return it }
                    // The application context keeps the singleton from holding an Activity.
                    // allowMainThreadQueries lets DAO calls run on the main thread without Room
                    // throwing.
                    val instance = Room.databaseBuilder(context.applicationContext, ChatsRoomDatabase::class.java, "chats_database").allowMainThreadQueries().build()
                    INSTANCE = instance
                    return instance
                }
            }
        }

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Chats")
            }
        }
    }

}
