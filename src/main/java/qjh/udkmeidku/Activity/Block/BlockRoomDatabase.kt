/*
 * Gives the whole process one shared Room database for the Blocks table. It is built lazily on the
 * first getDatabase call and reused after that, and callers reach rows through blockDao. A
 * version-1 database on disk is upgraded to version 2 by adding the isAdmin column.
 */
package qjh.udkmeidku.Activity.Block

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Blocks::class], version = 2)
abstract class BlockRoomDatabase : RoomDatabase() {
    abstract fun blockDao(): BlocksDao

    companion object {
        @Volatile
        private var INSTANCE: BlockRoomDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get isAdmin 0 (false), which matches the entity default, so
                // upgraded rows keep their data.
                database.execSQL("ALTER TABLE Blocks ADD COLUMN isAdmin INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getDatabase(context: Context): BlockRoomDatabase {
            // Reading the volatile field once lets the usual already-built path skip the lock.
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    BlockRoomDatabase::class.java,
                    "blocks_db_2"
                ).addMigrations(MIGRATION_1_2).allowMainThreadQueries().build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
