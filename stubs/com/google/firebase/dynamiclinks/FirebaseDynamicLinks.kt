// Stand-in for Firebase Dynamic Links (a deep-link service, not served here): the pending link of
// an intent is simply the intent's data Uri; an intent without data gives a null result.
package com.google.firebase.dynamiclinks

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.IdentityHashMap

class FirebaseDynamicLinks private constructor() {

    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData> {
        val data = intent?.data ?: return Tasks.forResult(null)
        return Tasks.forResult(PendingDynamicLinkData(data))
    }

    companion object {
        // Keyed by identity: FirebaseApp.equals compares only names, and a re-created default
        // app must get a fresh instance.
        private val instances = IdentityHashMap<FirebaseApp, FirebaseDynamicLinks>()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app) { FirebaseDynamicLinks() } }
        }
    }
}
