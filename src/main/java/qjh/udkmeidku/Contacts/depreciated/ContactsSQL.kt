/*
 * Keeps contacts in a local SQLite table, Contacts, through SQLiteOpenHelper. ContactsModel values
 * are written into it and read back out. The insert, update and delete methods map the model's
 * fields to the same five columns. readUser and readAllUsers copy rows into lists, while
 * readAllUsersCursor hands back a live cursor of the kind the contacts adapter binds. When a read
 * query throws, the reader creates the table and returns an empty result, so a first read before
 * any write does not fail.
 */
package qjh.udkmeidku.Contacts.depreciated

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.util.ArrayList

class ContactsSQL(context: Context):
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Any version change drops the table and recreates it empty, so every stored contact is lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun insertUser(contacts_model: ContactsModel): Boolean {
        val db = writableDatabase
        val values = ContentValues()
        values.put("userid", contacts_model.uid)
        values.put("name", contacts_model.name)
        values.put("username", contacts_model.username)
        values.put("imageUrl", contacts_model.image_url)
        values.put("studentEmail", contacts_model.student_email)
        // The row id or -1 that insert returns is not checked, and the method returns true in
        // either case.
        db.insert("Contacts", null, values)
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteUser(userid: String): Boolean {
        val db = writableDatabase
        val selection = "userid LIKE ?"
        val selectionArgs = arrayOf(userid)
        db.delete("Contacts", selection, selectionArgs)
        return true
    }

    fun updateUser(contacts_model: ContactsModel):Int{
        val db:SQLiteDatabase = writableDatabase
        val values = ContentValues()
        values.put("userid", contacts_model.uid)
        values.put("name", contacts_model.name)
        values.put("username", contacts_model.username)
        values.put("imageUrl", contacts_model.image_url)
        values.put("studentEmail", contacts_model.student_email)
        // Rows are matched on userid, not _id, so the return value counts every row with that
        // userid, for example 2 if the contact was inserted twice.
        val i = db.update("Contacts", values, "userid=?", arrayOf(contacts_model.uid))
        // Closing here is allowed because the next writableDatabase call on this helper opens the
        // database again.
        db.close()
        return i
    }

    @SuppressLint("Range")
    fun readUser(uid:String): ArrayList<ContactsModel> {
        val users = ArrayList<ContactsModel>()
        val db = writableDatabase
        var cursor: Cursor?
        try{
            cursor = db.rawQuery("select * from Contacts WHERE userid=?", arrayOf(uid))
        }catch (e: SQLiteException){
            // This path runs when the query throws, for example when the Contacts table is
            // missing; the table is created and the caller gets an empty list.
            db.execSQL(SQL_CREATE_ENTRIES)
            return ArrayList()
        }
        // moveToFirst returns false when no row matches, which skips the loop and gives an empty
        // list.
        if (cursor!!.moveToFirst()){
            while (!cursor.isAfterLast){
                // getColumnIndex returns -1 for an unknown column, and @SuppressLint("Range") only
                // hides the lint warning about that.
                val userid = cursor.getString(cursor.getColumnIndex("userid"));
                val name = cursor.getString(cursor.getColumnIndex("name"));
                val username = cursor.getString(cursor.getColumnIndex("username"));
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                val studentEmail = cursor.getString(cursor.getColumnIndex("studentEmail"));
                // A NULL name or username cell makes this constructor call throw, because those
                // ContactsModel fields are non-null Strings.
                users.add(ContactsModel(userid, name, username, imageUrl, studentEmail))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return users
    }

    @SuppressLint("Range")
    fun readAllUsers(): ArrayList<ContactsModel> {
        val users = ArrayList<ContactsModel>()
        val db = writableDatabase
        var cursor: Cursor?
        try{
            cursor = db.rawQuery("select * from Contacts" , null)
        }catch (e: SQLiteException){
            db.execSQL(SQL_CREATE_ENTRIES)
            return ArrayList()
        }
        if (cursor!!.moveToFirst()){
            while (!cursor.isAfterLast){
                val userid = cursor.getString(cursor.getColumnIndex("userid"));
                val name = cursor.getString(cursor.getColumnIndex("name"));
                val username = cursor.getString(cursor.getColumnIndex("username"));
                val studentEmail = cursor.getString(cursor.getColumnIndex("studentEmail"));
                val imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                users.add(ContactsModel(userid, name, username, imageUrl, studentEmail))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return users
    }

    /**
     * The caller owns the returned cursor and must close it; null means the query failed and the
     * table was just created.
     */
    fun readAllUsersCursor(): Cursor? {
        val db = writableDatabase
        try{
            return db.rawQuery("select * from Contacts" , null)
        }catch (e: SQLiteException){
            db.execSQL(SQL_CREATE_ENTRIES)
            return null
        }
    }

    companion object {
        /**
         * Raising or lowering this number runs onUpgrade or onDowngrade, which clears the table.
         */
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "UserContacts.db"

        /**
         * The _id INTEGER PRIMARY KEY column is the row id that CursorAdapter needs; userid
         * carries no uniqueness rule, so duplicates are possible.
         */
        private val SQL_CREATE_ENTRIES =
            "CREATE TABLE Contacts (" +
                    "_id INTEGER PRIMARY KEY," +
                    "userid TEXT," +
                    "name TEXT," +
                    "username TEXT," +
                    "imageUrl TEXT," +
                    "studentEmail TEXT)"

        private val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS Contacts"
    }
}
