// Stand-in for Firebase Storage (a file storage service, not served here): each object is kept as
// a file under the app's files dir, in storage/<path>; its download URL is that file's file:// Uri.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.IdentityHashMap

class FirebaseStorage private constructor(internal val context: Context) {

    internal val rootDir: File = File(context.filesDir, "storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    /** Accepts only a file:// URL handed out by [StorageReference.downloadUrl]. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        val path = uri.path
        require(uri.scheme == "file" && path != null) { "Not a storage URL: $fullUrl" }
        val root = rootDir.canonicalPath
        val file = File(path).canonicalPath
        require(file.startsWith(root + File.separator)) { "Not a storage URL: $fullUrl" }
        return StorageReference(this, file.substring(root.length + 1).replace(File.separatorChar, '/'))
    }

    companion object {
        // Keyed by identity: FirebaseApp.equals compares only names, and a re-created default
        // app must get a fresh instance.
        private val instances = IdentityHashMap<FirebaseApp, FirebaseStorage>()

        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) {
                instances.getOrPut(app) { FirebaseStorage(app.applicationContext) }
            }
        }
    }
}
