// Stand-in for Firebase Storage (a file storage service, not served here): a path to one stored
// object, kept as a file; uploads, download URL and delete finish at once as real Tasks.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    internal val path: String
) {
    private val file: File
        get() = File(storage.rootDir, path)

    fun child(pathString: String): StorageReference {
        val segments = (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() && it != "." }
        require(".." !in segments) { "Invalid path: $pathString" }
        return StorageReference(storage, segments.joinToString("/"))
    }

    fun putFile(uri: Uri): UploadTask = upload {
        val input: InputStream? = if (uri.scheme == null || uri.scheme == "file") {
            FileInputStream(uri.path ?: throw FileNotFoundException("No file in $uri"))
        } else {
            storage.context.contentResolver.openInputStream(uri)
        }
        (input ?: throw FileNotFoundException("Cannot open $uri")).use { it.readBytes() }
    }

    fun putBytes(bytes: ByteArray): UploadTask = upload { bytes }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(notFound())

    fun delete(): Task<Void> =
        if (file.isFile && file.delete()) Tasks.forResult(null) else Tasks.forException(notFound())

    private fun upload(read: () -> ByteArray): UploadTask {
        val task = UploadTask()
        try {
            require(path.isNotEmpty()) { "Cannot upload to the root reference" }
            val bytes = read()
            val target = file
            target.parentFile?.mkdirs()
            val temp = File(target.path + ".part")
            temp.writeBytes(bytes)
            if (!temp.renameTo(target)) {
                temp.delete()
                throw java.io.IOException("Cannot store $path")
            }
            task.succeed(UploadTask.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong()))
        } catch (e: Exception) {
            task.fail(e)
        }
        return task
    }

    /**
     * Failures here are a FileNotFoundException, and upload failures keep their own exception
     * type, unlike Firebase Storage, whose tasks fail with a StorageException.
     */
    private fun notFound() = FileNotFoundException("Object does not exist at location: $path")

    override fun toString(): String = "storage:/$path"
}
