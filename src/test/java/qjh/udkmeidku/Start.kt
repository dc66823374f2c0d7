package qjh.udkmeidku

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The host's part of starting the app under Robolectric (README: the start command): Android's process start
 * (Firebase's init provider) and its media player, then MainActivity created and brought to the screen, and each activity it starts
 * after it. Prints what each screen shows and saves it as target/screen-N-NAME.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) } // the device plays the raw sounds
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (n in 1..3) {
            shadowOf(Looper.getMainLooper()).idle()
            show(n, activity)
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
        }
    }

    private fun show(n: Int, activity: Activity) {
        println("== Screen $n: ${activity.javaClass.simpleName} - ${activity.title}")
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen-$n-${activity.javaClass.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty()))
            println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { "[${view.hint}]" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
