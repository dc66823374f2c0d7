/*
 * Binds explore posts to card rows in a RecyclerView and turns a tap on a row's contact label into
 * a chat or a chat request. Each bind fills the card with the view count, the campus name, a
 * profile picture or a coloured first-letter avatar, and a relative date. A contact tap first
 * fetches the poster's document from the "NTU2" collection. If that document's "t" equals the
 * post's own timestamp, the code opens a chat room or the request dialog. Otherwise it drops the
 * post from the list. The dataSet list and the isPressed flag are shared by every row.
 */
package qjh.udkmeidku.Explore

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import qjh.udkmeidku.Chats.ChatRoomActivity
import qjh.udkmeidku.Enums.EnumsArea
import qjh.udkmeidku.Enums.EnumsCampus
import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.Model.ExploreModel
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility
import qjh.udkmeidku.Utility.Utility

/**
 * The context passed in is used for dialogs, toasts, colour lookups and Glide requests, so it must
 * stay valid while rows can still be tapped.
 */
class PostAdapter(private val context: Context) : RecyclerView.Adapter<PostAdapter.MyViewHolder>() {
    /**
     * Used only to give Glide its context; view holders inflate from the parent's context instead.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Adapter positions index this list directly. Binding also writes each item's school_info back
     * into it.
     */
    val dataSet = ArrayList<ExploreModel>()
    /**
     * While this is null, taps on a row do nothing.
     */
    var listener: OnItemClickListener? = null
    /**
     * One flag for the whole adapter: while any row's lookup is pending, a tap on any contact
     * label only shows a wait toast.
     */
    internal var isPressed = false

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView = itemView.findViewById(R.id.title)
        internal var body: TextView = itemView.findViewById(R.id.body)
        internal var dateTextView: TextView = itemView.findViewById(R.id.dateTextView)
        internal var progressBar: ProgressBar = itemView.findViewById(R.id.loading_spinner)
        internal var contactTextView: TextView = itemView.findViewById(R.id.contact_text_view)
        internal var school: TextView = itemView.findViewById(R.id.school)
        internal var number_of_views: TextView = itemView.findViewById(R.id.number_of_views)
        internal var explore_profile_image = itemView.findViewById<CircleImageView>(R.id.explore_profile_image)
        internal var explore_default_profile_image = itemView.findViewById<CircleImageView>(R.id.explore_default_profile_image)
        internal var profileTextView = itemView.findViewById<TextView>(R.id.explore_profile_label)

        init {
            itemView.setOnClickListener {
                // adapterPosition can be NO_POSITION while the row is being removed or laid out;
                // reading dataSet with it would fail, hence the guard.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(dataSet[position])
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: ExploreModel)
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.post_cardview, parent, false))
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * The position must lie inside dataSet, or removeAt throws. notifyItemRemoved then shifts the
     * later rows' positions down by one.
     */
    internal fun removePost(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
    }

    internal fun openChatRequest(postItem: ExploreModel) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Send a chat request")
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because the dialog supplies its own container.
        val view = inflater.inflate(R.layout.dialog_chat_request, null)
        val editText = view.findViewById<EditText>(R.id.categoryEditText)
        editText.hint = "Greetings..."
        builder.setView(view)
        val onSend = DialogInterface.OnClickListener { dialog, _ ->
            var valid = true
            // This is the live Editable, not a copy; its string is taken only inside the second
            // write.
            val requestText = editText.text

            // Message must not be empty
            if (requestText.isBlank()) {
                // Shows the error on the field, and because valid becomes false the dialog stays
                // open for another try.
                editText.error = "Write something"
                valid = false
            }

            // Both documents go to the poster's C0 subcollection under "U" with the sender's uid,
            // ci 0 and a server timestamp; they differ only in "m" and "ty".
            if (valid) {
                // Post the request notice first, then the user's own message once the notice is stored
                FirebaseFirestore.getInstance().collection("U").document(postItem.uid).collection("C0")
                        .add(mapOf(
                                "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                "ci" to 0,
                                "t" to FieldValue.serverTimestamp(),
                                "m" to "Chat request from explore",
                                "ty" to EnumsMsg.WARNING.type,
                                "um" to (PreferencesUtility.username ?: "opps error")
                        ))
                        .addOnSuccessListener {
                            // The user's own message is written only after the notice is stored,
                            // and "Sent" shows only once it is stored too.
                            FirebaseFirestore.getInstance().collection("U").document(postItem.uid).collection("C0")
                                    .add(mapOf(
                                            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                            "ci" to 0,
                                            "t" to FieldValue.serverTimestamp(),
                                            "m" to requestText.toString(),
                                            "ty" to EnumsMsg.MSG.type,
                                            "um" to (PreferencesUtility.username ?: "opps error")
                                    ))
                                    .addOnSuccessListener { Toast.makeText(context, "Sent", Toast.LENGTH_SHORT).show() }
                                    .addOnFailureListener { Toast.makeText(context, "Chat request failed!", Toast.LENGTH_LONG).show() }
                        }
                        .addOnFailureListener {
                            Toast.makeText(context, "Chat request failed!", Toast.LENGTH_LONG).show()
                        }
            }
            // The dialog closes at once, before either write finishes, so results arrive later as
            // toasts on the adapter's context.
            if (valid){
                dialog.dismiss()
            }
        }
        // The button's own handler would dismiss the dialog even for an empty message, so the
        // click is taken over once the dialog is shown.
        builder.setPositiveButton("Send", null)
        // Cancel closes the dialog without writing anything.
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }

        // The positive button exists only after show(), which is why its click handler is replaced
        // after this call.
        val shown = builder.show()
        // Routes the click through onSend, so the dialog is dismissed only when the message is not
        // blank.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onSend.onClick(shown, AlertDialog.BUTTON_POSITIVE) }
    }

    /**
     * Every view is set on each bind, in both branches where there is a choice, so a recycled
     * holder keeps nothing from the post it showed before.
     */
    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        val postItem = dataSet[listPosition]
        holder.number_of_views.setText(postItem.view_number.toString() + " views")

        var campus_id = postItem.campus_id
        // -2 marks a campus outside the list; it and any other id outside the list map to the last entry
        if (campus_id == EnumsCampus.OTHERS.type || campus_id !in EnumsCampus.values().indices) {
            campus_id = EnumsCampus.values().size - 1
        }
        // Known campuses show the matching EnumsArea name; OTHERS shows the post's email extension
        // instead.
        when (EnumsCampus.values()[campus_id]) {
            EnumsCampus.NTU -> holder.school.setText(EnumsArea.NTU.area_name)
            EnumsCampus.NUS -> holder.school.setText(EnumsArea.NUS.area_name)
            EnumsCampus.SMU -> holder.school.setText(EnumsArea.SMU.area_name)
            EnumsCampus.SIT -> holder.school.setText(EnumsArea.SIT.area_name)
            EnumsCampus.SIM -> holder.school.setText(EnumsArea.SIM.area_name)
            EnumsCampus.SUSS -> holder.school.setText(EnumsArea.SUSS.area_name)
            EnumsCampus.NAFA -> holder.school.setText(EnumsArea.NAFA.area_name)
            EnumsCampus.ITE -> holder.school.setText(EnumsArea.ITE.area_name)
            EnumsCampus.SP -> holder.school.setText(EnumsArea.SP.area_name)
            EnumsCampus.NP -> holder.school.setText(EnumsArea.NP.area_name)
            EnumsCampus.NYP -> holder.school.setText(EnumsArea.NYP.area_name)
            EnumsCampus.TP -> holder.school.setText(EnumsArea.TP.area_name)
            EnumsCampus.RP -> holder.school.setText(EnumsArea.RP.area_name)
            EnumsCampus.OTHERS -> holder.school.setText(postItem.email_extension)
        }
        // Stores the shown campus text in the model, so an item handed to onItemClick carries the
        // same name the card displays.
        dataSet[listPosition].school_info = holder.school.text.toString()

        // A contactable post gets an accent-coloured "Contact" label; any other gets a grey
        // "Request".
        if (postItem.is_contactable) {
            holder.contactTextView.text = "Contact"
            holder.contactTextView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            holder.contactTextView.text = "Request"
            holder.contactTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_500))
        }
        // A new listener is set on each bind and captures this bind's postItem and holder.
        holder.contactTextView.setOnClickListener {
            if (isPressed) {
                Toast.makeText(context, "Loading please wait", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            isPressed = true

            // The spinner takes the label's place until the lookup completes.
            holder.progressBar.visibility = View.VISIBLE
            holder.progressBar.isIndeterminate = true
            holder.contactTextView.visibility = View.INVISIBLE
            // The poster's uid picks the document that holds their latest post time in "t".
            FirebaseFirestore.getInstance().collection("NTU2").document(postItem.uid).get()
                    .addOnCompleteListener { task ->
                        isPressed = false
                        holder.progressBar.visibility = View.GONE
                        holder.contactTextView.visibility = View.VISIBLE
                        var message: String? = null
                        if (task.isSuccessful) {
                            // The task succeeded, so the result is present.
                            val document = task.result!!
                            if (document.exists()) {
                                val timeStamp = document.getTimestamp("t")
                                if (timeStamp != null) {
                                    Log.d("ADAPTER", Timestamp(postItem.time_stamp.toDate()).toString())
                                    Log.d("ADAPTER", timeStamp.toString())
                                    // compareTo returns 0 only when seconds and nanoseconds both
                                    // match. Any other "t" means the card shows an outdated post.
                                    if (Timestamp(postItem.time_stamp.toDate()).compareTo(timeStamp) == 0) {
                                        if (postItem.is_contactable) {
                                            Log.d("ADAPTER", "OPEN CHAT!")
                                            ChatRoomActivity.CURRENT_UID = postItem.uid
                                            Utility.openChatRoom(context, postItem.uid, postItem.username, null, postItem.image_url, null, false)
                                        } else {
                                            // When the post is not contactable, the user is asked
                                            // to write a request instead of entering a chat.
                                            openChatRequest(postItem)
                                        }
                                    } else {
                                        // The holder's current position, since earlier removals
                                        // shift the position it was bound at.
                                        removePost(holder.adapterPosition)
                                        message = "Does not exist anymore"
                                    }
                                } else {
                                    // A document with no "t" is treated the same as a post that no
                                    // longer exists.
                                    removePost(holder.adapterPosition)
                                    message = "Does not exist anymore"
                                }
                            } else {
                                // No document for the poster also removes the card.
                                removePost(holder.adapterPosition)
                                message = "Does not exist anymore"
                            }
                        } else {
                            // A failed fetch leaves the card in place and only asks the user to
                            // retry.
                            message = "try again"
                        }
                        // message stays null only when a chat room or the request dialog was
                        // opened; every other outcome ends in this alert.
                        if (message != null) {
                            AlertDialog.Builder(holder.itemView.context)
                                    .setTitle("Contact")
                                    .setMessage(message)
                                    .setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }.show()
                        }
                    }
        }
        holder.title.text = postItem.title
        holder.body.text = postItem.description
        // The date is used below to choose between a clock time, "Yesterday" and a day count.
        val date = postItem.time_stamp.toDate()

        // A null or empty image_url skips Glide and goes straight to the letter avatar.
        if (postItem.image_url != null && postItem.image_url != "") {
            holder.explore_profile_image.visibility = View.VISIBLE
            // A recycled holder may still show another post's letter; it returns only on failure.
            holder.profileTextView.visibility = View.GONE
            // The image loads with the adapter's context into the profile view.
            Glide.with(inflater.context)
                    .load(postItem.image_url)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // On failure, the avatar colour comes from the title's first
                            // character, and that character is shown as the letter; for the title
                            // "Hello" the letter is "H".
                            holder.explore_default_profile_image.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(postItem.title[0]))
                            holder.profileTextView.text = postItem.title[0].toString()
                            holder.profileTextView.visibility = View.VISIBLE
                            // Returning false lets Glide go on with its normal failure handling
                            // for the target.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any?,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {

                            // Returning false lets Glide place the drawable into the image view
                            // itself.
                            return false
                        }
                    })
                    .into(holder.explore_profile_image)
        } else {
            // Hides the picture view so the coloured circle and letter show through.
            holder.explore_profile_image.visibility = View.GONE
            holder.explore_default_profile_image.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(postItem.title[0]))
            holder.profileTextView.text = postItem.title[0].toString()
            holder.profileTextView.visibility = View.VISIBLE
        }

        // Posts from today show a clock time in the device's time zone, for example "3:05 PM".
        if (DateUtils.isToday(date.time)) {
            val sdf = SimpleDateFormat("h:mm a", Locale.ENGLISH)
            sdf.timeZone = TimeZone.getDefault()
            holder.dateTextView.text = sdf.format(date)

        } else if (DateUtils.isToday(date.time + DateUtils.DAY_IN_MILLIS)) {
            holder.dateTextView.text = "Yesterday"
        } else {
            // Older posts show a count from Utility.daysBetween, with the singular "day" used only
            // when the count is 1.
            val dateTaken = Calendar.getInstance()
            dateTaken.time = date
            val days = Utility.daysBetween(dateTaken, Calendar.getInstance())
            if (days == 1) {
                holder.dateTextView.text = days.toString() + " day ago"
            } else {
                holder.dateTextView.text = days.toString() + " days ago"
            }
        }
    }
}
