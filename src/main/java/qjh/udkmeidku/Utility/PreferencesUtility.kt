package qjh.udkmeidku.Utility

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtility{

    /**
     * Must be set through init before any property here is read or written; earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    private const val NAME = "SpinKotlin"
    private const val MODE = Context.MODE_PRIVATE

    /**
     * Each pair holds the stored key and the value a getter returns when that key is absent.
     * Renaming a key string leaves values saved under the old key unread.
     */
    private val IS_FIRST_RUN_PREF = "is_first_run" to false
    private val PROFILE_NAME = "PROFILE_NAME" to null
    private val USERNAME = "USERNAME" to null
    private val IMAGE_URL = "IMAGE_URL" to null
    private val PROFILE_BIO = "PROFILE_BIO" to null
    private val STUDENT_EMAIL = "STUDENT_EMAIL" to null
    private val IS_VERIFIED = "IS_VERIFIED2" to false
    private val IS_SOUND_ON = "IS_SOUND_ON" to true
    private val IS_BANNER_ON = "IS_BANNER_ON" to false
    private val TITLE = "TITLE" to null
    private val DESCRIP = "DESCRIP" to null
    /**
     * Each key must keep one stored type; getBoolean on a key saved as another type throws
     * ClassCastException.
     */
    private val DEVICE_TOKEN = "DEVICE_TOKEN" to false

    fun init(context: Context) {
        // Calling init again rebinds to the same file, since NAME and MODE are fixed.
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Takes a lambda, so it does not clash with the member edit(), which the body calls. apply()
     * updates memory at once and writes to disk asynchronously.
     */
    private fun SharedPreferences.edit(operation: SharedPreferences.Editor.() -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * get and set if is first run
     */
    var firstRun: Boolean
        get() = preferences.getBoolean(IS_FIRST_RUN_PREF.first, IS_FIRST_RUN_PREF.second)
        set(value) = preferences.edit {
            putBoolean(IS_FIRST_RUN_PREF.first, value)
        }

    /**
     * get and set profile name
     */
    var profile_name: String?
        get() = preferences.getString(PROFILE_NAME.first, PROFILE_NAME.second)
        set(value) = preferences.edit {
            // Storing null removes the key, so later reads fall back to the pair's null default.
            putString(PROFILE_NAME.first, value)
        }

    /**
     * get and set username
     */
    var username: String?
        get() = preferences.getString(USERNAME.first, USERNAME.second)
        set(value) = preferences.edit {
            putString(USERNAME.first, value)
        }

    /**
     * get and set imageUrl
     */
    var image_url: String?
        get() = preferences.getString(IMAGE_URL.first, IMAGE_URL.second)
        set(value) = preferences.edit {
            putString(IMAGE_URL.first, value)
        }

    /**
     * get and set profile bio
     */
    var profile_bio: String?
        get() = preferences.getString(PROFILE_BIO.first, PROFILE_BIO.second)
        set(value) = preferences.edit {
            putString(PROFILE_BIO.first, value)
        }

    /**
     * get and set student's email
     */
    var student_email: String?
        get() = preferences.getString(STUDENT_EMAIL.first, STUDENT_EMAIL.second)
        set(value) = preferences.edit {
            putString(STUDENT_EMAIL.first, value)
        }

    /**
     * get and set if the student is verified
     */
    var is_verified: Boolean
        get() = preferences.getBoolean(IS_VERIFIED.first, IS_VERIFIED.second)
        set(value) = preferences.edit {
            putBoolean(IS_VERIFIED.first, value)
        }

    /**
     * get and set if the sound is on
     */
    var is_sound_on: Boolean
        get() = preferences.getBoolean(IS_SOUND_ON.first, IS_SOUND_ON.second)
        set(value) = preferences.edit {
            putBoolean(IS_SOUND_ON.first, value)
        }

    /**
     * get and set if the banner is on
     */
    var is_banner_on: Boolean
        get() = preferences.getBoolean(IS_BANNER_ON.first, IS_BANNER_ON.second)
        set(value) = preferences.edit {
            putBoolean(IS_BANNER_ON.first, value)
        }

    /**
     * get and set the title of new posted post
     */
    var post_title: String?
        get() = preferences.getString(TITLE.first, TITLE.second)
        set(value) = preferences.edit {
            putString(TITLE.first, value)
        }

    /**
     * get and set the description of new posted post
     */
    var post_description: String?
        get() = preferences.getString(DESCRIP.first, DESCRIP.second)
        set(value) = preferences.edit {
            putString(DESCRIP.first, value)
        }

    /**
     * get and set the device token flag
     */
    var device_token: Boolean
    get() = preferences.getBoolean(DEVICE_TOKEN.first, DEVICE_TOKEN.second)
    set(value) = preferences.edit {
        putBoolean(DEVICE_TOKEN.first, value)
    }
}
