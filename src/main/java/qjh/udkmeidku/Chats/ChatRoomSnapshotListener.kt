/*
 * Takes a fetched profile document for the chat partner, copies its fields onto the chat room
 * activity and refreshes the toolbar, then pushes the activity's values into the local contact and
 * conversation rows. Two maps collect only changed fields, "u" for the image and "um" for the
 * username. Each map is merged into the current user's "CT" or "CONVO" entry for activity.uid, and
 * only when the matching local row exists. The activity fields must be set first, because the
 * local rows are filled from the activity rather than from the document.
 */
package qjh.udkmeidku.Chats

import android.util.Log
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.Utility

internal class ChatRoomSnapshotListener(activity: ChatRoomActivity) : OnSuccessListener<DocumentSnapshot> {
    private val activity = activity
    override fun onSuccess(document: DocumentSnapshot?) {
        // A null document only logs; nothing on the activity changes.
        if(document != null){
            // Only the first element of "um" and "u0" is used; a value that is not a list reads as
            // null.
            val um : ArrayList<*>? = document["um"] as? ArrayList<*>
            val veri : String? = document.getString("veri")
            val u0 : ArrayList<*>? = document["u0"] as? ArrayList<*>
            val pnn : String? = document.getString("pnn")
            val admin : Boolean = document.getBoolean("a") ?: false
            // Bio is overwritten even when the field is absent, leaving it null.
            activity.bio = document.getString("pbio")
            val to_be_updated_hashmap: MutableMap<String, Any> = mutableMapOf()
            val convo_hashmap: MutableMap<String, Any> = mutableMapOf()
            var username : String? = null
            if(um != null && um.isNotEmpty()){
                username = um[0] as? String
            }
            // A present but empty "u0" matches neither this branch nor the null branch below, so
            // the current image is kept.
            if(u0 != null && u0.isNotEmpty()){
                val db_image_url = u0[0] as String
                //compare image url with current; if they differ, queue the update and reload the picture
                if (db_image_url != activity.image_url){
                    convo_hashmap["u"] = db_image_url
                    to_be_updated_hashmap["u"] = db_image_url
                    activity.image_url = db_image_url
                    activity.assignProfilePicture()
                }
                activity.image_url = db_image_url
            }
            if(u0 == null){
                // Deletion of "u" is queued only if an image was cached, e.g. a cached URL with
                // "u0" absent queues FieldValue.delete() in both maps.
                if(activity.image_url != null){
                    convo_hashmap["u"] = FieldValue.delete()
                    to_be_updated_hashmap["u"] = FieldValue.delete()
                }
                activity.image_url = null
                activity.assignProfilePicture()
            }
            if(username != null){
                // For example, a cached username "a" and um[0] "b" put "um" = "b" into both maps;
                // equal values queue nothing.
                if(activity.username != username){
                    convo_hashmap["um"] = username
                    to_be_updated_hashmap["um"] = username
                }
                activity.username = username
            }
            // An absent "veri" keeps the previously known student email.
            if(veri != null){
                activity.student_email = veri
            }
            // An empty pnn counts as no name: it has no first letter for the avatar.
            if(!pnn.isNullOrEmpty()){
                if(activity.name != pnn){
                    activity.findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById<TextView>(R.id.chat_room_profile_image_label)?.let{
                        // The first letter is used as the default avatar label, e.g. "xyz" gives
                        // "X".
                        it.text = pnn[0].toString().toUpperCase()
                    }
                    // The colour is chosen from the raw first character, not the upper-cased
                    // label.
                    val initial = pnn[0]
                    activity.findViewById<Toolbar>(R.id.chat_room_tool_bar_main).findViewById<CircleImageView>(R.id.chat_room_default_profile_image)
                        .setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(initial))
                }
                activity.name = pnn
            }
            // A missing "a" field sets isAdmin to false, even if it was true before.
            activity.isAdmin = admin
            activity.assignToolbarText()
            Log.d(ChatRoomActivity.TAG, "name: "+activity.name)
            // The lookup runs on the calling thread, while the insert below runs in a coroutine
            // that is not awaited, so the remote merge may finish first.
            val c = activity.contactsDao.getContacts(activity.uid)
            if(c != null){
                c.username = activity.username
                c.name = activity.name
                c.student_email = activity.student_email
                c.isAdmin = activity.isAdmin
                c.image_url = activity.image_url
                GlobalScope.launch {
                    activity.contactsDao.insert(c)
                }
                if(to_be_updated_hashmap.size != 0){
                    // The !! requires a signed-in user when there are changes to write.
                    FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("CT").document(activity.uid).set(to_be_updated_hashmap, SetOptions.merge())
                }
            }
            // Gets the same treatment as the contact, but only the conversation map is written
            // here.
            val cv = activity.conversationsDao.getConversation(activity.uid)
            if(cv != null){
                cv.username = activity.username
                cv.image_url = activity.image_url
                cv.name = activity.name
                cv.student_email = activity.student_email
                cv.isAdmin = activity.isAdmin
                GlobalScope.launch {
                    activity.conversationsDao.insert(cv)
                }
                if(convo_hashmap.size != 0){
                    FirebaseFirestore.getInstance().collection("U").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("CONVO").document(activity.uid).set(convo_hashmap, SetOptions.merge())
                }
            }
        }
        else{
            Log.d(ChatRoomActivity.TAG, "No such document")
        }
    }
}
