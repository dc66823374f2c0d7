/*
 * Defines the Room database holding the Conversation table and hands out one shared instance
 * through getDatabase.
 */
package qjh.udkmeidku.Conversation

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Conversation::class], version = 1, exportSchema = false)
abstract class ConversationRoomDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao

    companion object {
        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: ConversationRoomDatabase? = null

        /**
         * A first unlocked read of the volatile field returns an existing instance cheaply, and
         * the second check inside the lock stops two racing threads from each building a database.
         */
        fun getDatabase(context: Context): ConversationRoomDatabase {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                INSTANCE?.let { return it }
                // applicationContext keeps the singleton from holding an Activity, and
                // allowMainThreadQueries lets the blocking DAO calls run on the UI thread.
                val instance = Room.databaseBuilder(
                        context.applicationContext,
                        ConversationRoomDatabase::class.java,
                        "conversation_db"
                ).allowMainThreadQueries().build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
