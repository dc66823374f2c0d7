/*
 * Room database for the Contacts entity at schema version 2. A single shared instance is built
 * lazily by getDatabase, with locking so that concurrent callers share one build.
 */
package qjh.udkmeidku.Contacts

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Contacts::class], version = 2)
abstract class ContactsRoomDatabase: RoomDatabase() {

    abstract fun contactsDao(): ContactsDao

    companion object {
        /**
         * Makes a write from one thread visible to the others before they reach the lock.
         */
        @Volatile
        private var INSTANCE: ContactsRoomDatabase? = null
        /**
         * Adds isAdmin with default 0, so rows kept from version 1 become non-admin and the
         * upgrade keeps their data.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE contact_table ADD COLUMN isAdmin INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getDatabase(context: Context): ContactsRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // Uses the application context so the long-lived instance holds no Activity.
                // allowMainThreadQueries lets DAO calls run on the UI thread.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ContactsRoomDatabase::class.java,
                    "contacts_db"
                ).addMigrations(MIGRATION_1_2).allowMainThreadQueries().build()
                INSTANCE = instance
                instance
            }
        }
    }
}
