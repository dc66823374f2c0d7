/*
 * Shows a list of Conversation records in a RecyclerView, one row per record, with name, latest
 * message, date, unread count and either a loaded profile image or a letter avatar. New lists go
 * in through ListAdapter's submitList, and DIFF_CALLBACK decides which rows move or need
 * rebinding. Each holder looks up its views once, and onBindViewHolder fills them from the record
 * at that position. Taps and long presses hand that record to the single OnItemClickListener,
 * which only acts once setOnItemClickListener has been called.
 */
package qjh.udkmeidku.Conversation

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.Utility

class ConversationListAdapter : ListAdapter<Conversation, ConversationListAdapter.ConversationViewHolder>(DIFF_CALLBACK) {
        /**
         * Stays null until setOnItemClickListener is called, and while it is null, taps and
         * context-menu requests on rows do nothing.
         */
        private var listener: OnItemClickListener? = null

        companion object {
                /**
                 * Rows are matched by uid and then rebound only when a listed display field
                 * differs, so a new message or unread count redraws just that row.
                 */
                private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Conversation>() {
                        override fun areItemsTheSame(oldItem: Conversation, newItem: Conversation): Boolean {
                                return oldItem.uid == newItem.uid
                        }

                        // uid is left out here because areItemsTheSame has already matched it.
                        override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation): Boolean {
                                return oldItem.username == newItem.username &&
                                    oldItem.time_stamp == newItem.time_stamp &&
                                    oldItem.notification == newItem.notification &&
                                    oldItem.image_url == newItem.image_url &&
                                    oldItem.name == newItem.name &&
                                    oldItem.msg == newItem.msg &&
                                    oldItem.isAdmin == newItem.isAdmin

                        }
                }
        }

        /**
         * Inner, so its click handlers can reach the adapter's listener and getItem; the
         * findViewById lookups run once per inflated row, not on every bind.
         */
        inner class ConversationViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
                val conversation_name: TextView = itemView.findViewById(R.id.conversation_name)
                val conversation_latest_msg: TextView = itemView.findViewById(R.id.conversation_latest_msg)
                val conversation_date: TextView = itemView.findViewById(R.id.conversation_date)
                val conversation_profile_image: CircleImageView = itemView.findViewById(R.id.conversation_profile_image)
                val conversation_info_layout: LinearLayout = itemView.findViewById(R.id.conversation_info_layout)
                val conversation_notification_label: TextView = itemView.findViewById(R.id.conversation_notification_label)
                val conversation_profile_image_background: CircleImageView = itemView.findViewById(R.id.conversation_profile_image_background)
                val conversation_image_profile_label: TextView = itemView.findViewById(R.id.conversation_image_profile_label)

            init {
                itemView.setOnClickListener {
                        // adapterPosition is NO_POSITION while a row is being removed or before
                        // layout settles, and the check keeps getItem from receiving an invalid
                        // index.
                        val position = adapterPosition
                        if (position != RecyclerView.NO_POSITION && listener != null) {
                                val current = getItem(position)
                                listener!!.onItemClick(current)
                        }
                }
                // Runs when the row is long-pressed, and the listener fills the supplied menu for
                // the record under that row.
                itemView.setOnCreateContextMenuListener { menu: ContextMenu, view: View, _ ->
                        val position = adapterPosition
                        if (position != RecyclerView.NO_POSITION && listener != null) {
                                val current = getItem(position)
                                listener!!.onItemLongClick(current, menu)
                        }
                }
            }
        }

        interface OnItemClickListener {
                fun onItemClick(current: Conversation)
                fun onItemLongClick(current: Conversation, contextMenu: ContextMenu)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
                // attachToRoot is false because RecyclerView attaches the row view itself.
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.conversation_item, parent, false)
                return ConversationViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
                val current = getItem(position)

                // A null name falls back to the username with an at-sign, so a record with
                // username "sam" and no name shows "@sam".
                holder.conversation_name.text = if (current.name == null) "@${current.username}" else current.name
                holder.conversation_latest_msg.text = current.msg

                // Both branches set a colour because holders are reused; without the else, a
                // recycled row could keep the blue of an earlier admin row.
                if(current.isAdmin) holder.conversation_name.setTextColor(Color.BLUE)
                else holder.conversation_name.setTextColor(Color.BLACK)

                // With a URL, Glide loads the picture into the round image, and the letter avatar
                // is filled in only if that load fails.
                if(current.image_url != null){
                        Glide.with(holder.itemView.context)
                            .load(current.image_url)
                            .listener(object: RequestListener<Drawable> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                            // A failed load shows the first letter of name on a
                                            // colour derived from that letter. With no name, the
                                            // username's first letter shows on the colour for 'a'.
                                            current.name?.let{ name ->
                                                    holder.conversation_image_profile_label.text = name[0].toString().uppercase(Locale.getDefault())
                                                    holder.conversation_profile_image_background.setCircleBackgroundColorResource(
                                                        Utility.getDefaultProfileImageColor(name[0])
                                                    )
                                            } ?: run {
                                                    // When name is null, username must be non-null and
                                                    // non-empty here, or the !! and [0] throw.
                                                    holder.conversation_image_profile_label.text = current.username!![0].toString().uppercase(Locale.getDefault())
                                                    holder.conversation_profile_image_background.setCircleBackgroundColorResource(
                                                        Utility.getDefaultProfileImageColor('a')
                                                    )
                                            }
                                            holder.conversation_image_profile_label.visibility = View.VISIBLE

                                            // Returning false leaves Glide to finish handling the
                                            // failure on the target as usual rather than treating
                                            // it as handled here.
                                            return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                            // Returning false lets Glide put the loaded drawable
                                            // into the view itself.
                                            return false
                                    }

                            })
                            .into(holder.conversation_profile_image)
                }
                else {
                        // Clears any picture left from an earlier binding so a reused row does not
                        // show another conversation's image.
                        holder.conversation_profile_image.setImageDrawable(null)

                        // A name "mia" gives the label "M" on the colour resource Utility returns
                        // for 'm'; with no name, the username's first letter shows on the colour
                        // for 'a'.
                        current.name?.let{ name ->
                                holder.conversation_image_profile_label.text = name[0].toString().uppercase(Locale.getDefault())
                                holder.conversation_profile_image_background.setCircleBackgroundColorResource(
                                    Utility.getDefaultProfileImageColor(name[0])
                                )
                        } ?: run{
                                holder.conversation_image_profile_label.text = current.username!![0].toString().uppercase(Locale.getDefault())
                                holder.conversation_profile_image_background.setCircleBackgroundColorResource(
                                    Utility.getDefaultProfileImageColor('a')
                                )
                        }

                        holder.conversation_image_profile_label.visibility = View.VISIBLE
                }

                // A count of zero hides the badge, and any other value, such as 3, shows as "3".
                if(current.notification == 0) holder.conversation_notification_label.visibility = View.GONE
                else {
                        holder.conversation_notification_label.visibility = View.VISIBLE
                        holder.conversation_notification_label.text = current.notification.toString()
                }

                // time_stamp is read as epoch milliseconds; a stamp from today shows only its
                // 24-hour time, such as "09:30", and any other day shows day/month/two-digit year,
                // both in the default locale and time zone.
                if (DateUtils.isToday(current.time_stamp)) {
                        val date = Date(current.time_stamp)
                        holder.conversation_date.text = SimpleDateFormat("HH:mm").format(date)
                }
                else {
                        val date = Date(current.time_stamp)
                        holder.conversation_date.text = SimpleDateFormat("dd/MM/yy").format(date)
                }
        }

        /**
         * Replaces any earlier listener, since only one is held.
         */
        fun setOnItemClickListener(listener: OnItemClickListener) {
                this.listener = listener
        }
}
