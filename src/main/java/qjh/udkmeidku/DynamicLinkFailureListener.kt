/*
 * Logs a failed dynamic link lookup as a warning, with the exception's stack trace.
 */
package qjh.udkmeidku

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("MainActivity", "getDynamicLink:onFailure", e)
    }
}
