package qjh.udkmeidku

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Logs one fixed warning under the MainActivity tag each time the task completes, without reading
 * whether it succeeded.
 */
internal object DeleteAllCompleteListener : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        Log.w("MainActivity", "Deleted all message")
    }
}
