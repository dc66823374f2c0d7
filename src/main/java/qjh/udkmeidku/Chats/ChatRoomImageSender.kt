/*
 * Sends an image chat message by first saving the conversation and the local chat row, with an
 * optional date separator ahead of it. It then uploads a reduced copy of the image to Firebase
 * Storage, resolves its download URL and adds a message document to Firestore. The local row's
 * send status is then set by its inserted id: 2 once Firestore accepts the document, 0 on any
 * failure.
 */
package qjh.udkmeidku.Chats

import android.net.Uri
import androidx.core.net.toUri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Enums.EnumsObserver
import qjh.udkmeidku.Utility.PreferencesUtility
import java.io.File
import java.util.UUID

suspend fun ChatRoomActivity.sendImageChat(
    conversations: Conversation,
    needToCreateDate: Boolean,
    currentTimeMillis: Long,
    chat: Chats,
    attachmentURI: Uri
) {
    conversationsDao.insert(conversations)

    // The separator row is inserted before the image row so it is stored first, and it carries
    // only currentTimeMillis and no content.
    if (needToCreateDate) {
        // date separator entry shown before the image message
        chatsViewModel.insert(
            Chats(
                0L,
                uid,
                EnumsMsg.DATE.type,
                false,
                -1,
                null,
                null,
                null,
                null,
                null,
                null,
                currentTimeMillis,
                null,
                null,
                EnumsObserver.INSERT.type
            )
        )
    }

    // The returned id is kept so the asynchronous callbacks below can update this exact row's
    // status.
    val id = chatsViewModel.insert(chat)
    // Uri.path is read as a local file path, and when it is null nothing is uploaded and the row's
    // status is not changed here.
    val imageURL: String? = attachmentURI.path
    if (imageURL != null) {
        // A random UUID file name gives each upload its own object under the user's images folder.
        val mStorageRef: StorageReference =
            FirebaseStorage.getInstance().reference.child("images/$uid/${UUID.randomUUID()}.JPG")
        val urlTask: UploadTask = mStorageRef.putFile(
            reduceFile(
                File(imageURL)
            ).toUri()
        )
        // Rethrowing the upload exception fails the chained task, so the completion listener sees
        // the failure instead of a download URL.
        urlTask.continueWithTask { task ->
            if (!task.isSuccessful) {
                task.exception?.let { throw it }
            }
            mStorageRef.downloadUrl
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val downloadUrl: String = task.result.toString()
                // 在聊天列表中新建图片url消息
                FirebaseFirestore.getInstance().collection("U")
                    .document(uid).collection("C0")
                    .add(
                        mapOf(
                            "um" to PreferencesUtility.username,
                            "ty" to EnumsMsg.IMAGE_URL.type,
                            "u" to downloadUrl,
                            "t" to FieldValue.serverTimestamp(),
                            "uid" to FirebaseAuth.getInstance().currentUser!!.uid
                        )
                    )
                    // 上传成功
                    .addOnSuccessListener {
                        // 更新发送状态
                        chatsViewModel.update(2, EnumsObserver.UPDATE.type, id)
                    }
                    // 上传失败
                    .addOnFailureListener {
                        // 更新发送状态
                        chatsViewModel.update(0, EnumsObserver.UPDATE.type, id)
                    }
            } else {
                // The upload or the download-URL lookup failed, so status 0 is recorded.
                chatsViewModel.update(0, EnumsObserver.UPDATE.type, id)
            }
        }
    }

}
