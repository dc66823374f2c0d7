package qjh.udkmeidku

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import qjh.udkmeidku.Activity.Block.BlockRoomDatabase
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Chats.ChatsRoomDatabase
import qjh.udkmeidku.Contacts.ContactsRoomDatabase
import qjh.udkmeidku.Conversation.ConversationRoomDatabase
import qjh.udkmeidku.Utility.PreferencesUtility
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Base of the job tests: each test starts as a fresh process would (Firebase's init provider, no open databases,
 * no C0 listener, no open chat room), with helpers to let the main looper and the app's background work run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppRun {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    @Before
    fun startProcess() {
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        Glide.tearDown()
        MainActivity.listener = null
        ChatRoomActivity.CURRENT_UID = ""
        // lifecycle's AndroidViewModelFactory keeps the first Application it saw (and so its databases).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        for (database in listOf(ChatsRoomDatabase::class.java, ContactsRoomDatabase::class.java,
                ConversationRoomDatabase::class.java, BlockRoomDatabase::class.java)) {
            val field = database.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as RoomDatabase?)?.close()
            field.set(null, null)
        }
        PreferencesUtility.init(app)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, giving Room's and the coroutines' threads time; fails after 10 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun <T> await(task: Task<T>): T? {
        waitFor("task") { task.isComplete }
        return task.result
    }

    /** Signs in through the phone stand-in as a user would, reading the code from the log as the SMS brings it. */
    fun signIn(phone: String = "+6591234567"): String {
        var verificationId: String? = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, activity,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(e: FirebaseException) = throw e
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            })
        waitFor("code") { verificationId != null }
        await(auth.signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, smsCode())))
        return auth.currentUser!!.uid
    }

    /** A small PNG file, as a gallery pick or a stored photo would be. */
    fun pngFile(): Uri {
        val file = File(app.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    fun smsCode(): String = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.takeLast(6)

    /** Signs in and stores a complete profile, as after setup, so MainActivity shows the conversation list. */
    fun signInWithProfile(name: String = "Alice", username: String = "alice"): String {
        val uid = signIn()
        PreferencesUtility.profile_name = name
        PreferencesUtility.username = username
        await(db.collection("U").document(uid).set(mapOf("pnn" to name, "um" to listOf(username))))
        return uid
    }
}
