/*
 * Shows a chat conversation in a RecyclerView, turning each Chats item into one of six row
 * layouts: own or received text messages, own or received images, info rows and warning rows.
 * getItemViewType picks the layout from the item's type and isMine, and onCreateViewHolder
 * inflates the matching holder. onBindViewHolder then casts the holder back using the same test
 * before filling it, so those three methods must stay in step. The list itself is held by
 * ListAdapter and replaced through submitList, with DIFF_CALLBACK deciding which rows move or
 * rebind. Row clicks and context-menu requests go to the single OnItemClickListener, which is
 * looked up by the row's adapter position at the moment of the click.
 */
package qjh.udkmeidku.Chats

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import ozaydin.serkan.com.image_zoom_view.ImageViewZoom

import qjh.udkmeidku.Enums.EnumsMsg
import qjh.udkmeidku.R

/**
 * Holds no list field of its own; every row is read with getItem from the list ListAdapter
 * received last, so callers change content only by submitting a new list.
 */
class ChatsListAdapter : ListAdapter<Chats, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they
         * only need to be distinct, and any other value makes onCreateViewHolder throw
         * IllegalArgumentException.
         */
        private const val TYPE_MY_MESSAGE = 0
        private const val TYPE_OTHER_MESSAGE = 1
        private const val TYPE_INFO_MESSAGE = 2
        private const val TYPE_WARNING_MESSAGE = 3
        private const val TYPE_OTHER_IMAGE = 4
        private const val TYPE_MY_IMAGE = 5

        /**
         * Two items count as the same row when their id matches, so a changed id is treated as a
         * removal plus an insertion rather than a rebind.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Chats> =
            object : DiffUtil.ItemCallback<Chats>() {
                override fun areItemsTheSame(oldItem: Chats, newItem: Chats): Boolean {
                    return (oldItem.id == newItem.id)
                }

                // A matching row is rebound only when time_stamp, uid or send_index differ, so
                // send_index moving from 1 to 2 redraws the status tick; other fields are not
                // compared.
                override fun areContentsTheSame(oldItem: Chats, newItem: Chats): Boolean {
                    return (oldItem.time_stamp == newItem.time_stamp) &&
                            (oldItem.uid == newItem.uid) &&
                            (oldItem.send_index == newItem.send_index)
                }
            }
    }

    /**
     * Single receiver of row clicks and context-menu requests; it is null until
     * setOnItemClickListener is called, and while it is null every holder ignores clicks.
     */
    private var listener: OnItemClickListener? = null

    /**
     * Inflates each layout with attachToRoot false, since RecyclerView attaches the row itself.
     * viewType comes from getItemViewType, so the holder class created here is the one
     * onBindViewHolder later casts to.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_MY_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.chat_item, parent, false)
                holder = ChatsViewHolder(itemView)
            }
            TYPE_OTHER_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.other_chat_item, parent, false)
                holder = OtherChatsViewHolder(itemView)
            }
            TYPE_INFO_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.info_chat_item, parent, false)
                holder = InfoChatsViewHolder(itemView)
            }
            TYPE_WARNING_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.warning_chat_item, parent, false)
                holder = WarningChatsViewHolder(itemView)
            }

            TYPE_OTHER_IMAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.other_image_chat_item, parent, false)
                holder = OtherImageViewHolder(itemView)
            }
            TYPE_MY_IMAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.my_image_chat_item, parent, false)
                holder = MyImageViewHolder(itemView)
            }
            else -> throw IllegalArgumentException()
        }
        return holder
    }

    /**
     * Fills a holder with the item at position. Each branch repeats the type and isMine test from
     * getItemViewType and casts the holder; if the two tests disagreed, the cast would throw
     * ClassCastException. Views are set on each bind because holders are recycled between rows of
     * the same view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentChat = getItem(position)

        when (currentChat.type) {
            EnumsMsg.MSG.type -> {
                if (currentChat.isMine) {

                    val chatsViewHolder = holder as ChatsViewHolder
                    // Caps the bubble at two thirds of the screen width in pixels; the division
                    // runs first, so a width of 1080 gives 360 * 2 = 720, and 1081 also gives 720.
                    chatsViewHolder.chat_msg_text_view.maxWidth =
                        (Resources.getSystem().displayMetrics.widthPixels / 3) * 2
                    val reply = currentChat.reply
                    if (reply == null) {
                        chatsViewHolder.chat_msg_text_view.text = currentChat.msg
                    } else {
                        // Quote the replied-to text above the message and colour the quote
                        val formatted = "> $reply"

                        // Example: reply "hi" and msg "ok" give "> hi\n\nok". The span below
                        // covers 0 to 4, colouring only the quote line, and EXCLUSIVE_EXCLUSIVE
                        // keeps text added at either edge uncoloured.
                        val fullText = "$formatted\n\n${currentChat.msg}"

                        val colorSpan = ForegroundColorSpan(Color.BLACK)
                        val ss = SpannableString(fullText)
                        ss.setSpan(colorSpan, 0, formatted.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        chatsViewHolder.chat_msg_text_view.setText(ss, TextView.BufferType.SPANNABLE)
                    }
                    // send_index chooses the status indicator: 0 shows the red close icon, 1 shows
                    // the spinner and hides the tick, and 2 shows the done tick. Any other value
                    // changes neither view, so both keep whatever the holder showed before.
                    when (currentChat.send_index) {
                        0 -> {
                            chatsViewHolder.tick_progress.visibility = View.GONE
                            chatsViewHolder.send_index_tick_image_view.visibility = View.VISIBLE
                            chatsViewHolder.send_index_tick_image_view.setImageResource(R.drawable.ic_close_red_24dp)
                        }
                        1 -> {
                            chatsViewHolder.tick_progress.visibility = View.VISIBLE
                            chatsViewHolder.send_index_tick_image_view.visibility = View.GONE
                            chatsViewHolder.send_index_tick_image_view.setImageResource(R.drawable.ic_undone_tick)
                        }
                        2 -> {
                            chatsViewHolder.tick_progress.visibility = View.GONE
                            chatsViewHolder.send_index_tick_image_view.visibility = View.VISIBLE
                            chatsViewHolder.send_index_tick_image_view.setImageResource(R.drawable.ic_done_tick)
                        }
                    }
                    // time_stamp is read as milliseconds since the epoch.
                    val date = Date(currentChat.time_stamp)
                    // h is the 12-hour hour beside the AM/PM marker, so 13:05 prints as "1:05 PM".
                    // It uses the device's default locale and time zone.
                    val sdf = SimpleDateFormat("h:mm a")
                    val time = sdf.format(date)
                    chatsViewHolder.chat_time_text_view.text = time
                } else {
                    val otherChatsViewHolder = holder as OtherChatsViewHolder
                    val reply = currentChat.reply


                    if (reply == null) {
                        otherChatsViewHolder.other_chat_msg_text_view.text = currentChat.msg
                    } else {
                        // Same quoting as the own-message branch, but the quote is coloured blue.
                        val formatted = "> $reply"
                        val fullText = "$formatted\n\n${currentChat.msg}"
                        val colorSpan = ForegroundColorSpan(Color.BLUE)
                        val ss = SpannableString(fullText)
                        ss.setSpan(colorSpan, 0, formatted.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        otherChatsViewHolder.other_chat_msg_text_view.setText(ss, TextView.BufferType.SPANNABLE)
                    }
                    // Same two-thirds width cap as for own messages, applied here after the text
                    // is set.
                    otherChatsViewHolder.other_chat_msg_text_view.maxWidth =
                        (Resources.getSystem().displayMetrics.widthPixels / 3) * 2
                    val date = Date(currentChat.time_stamp)
                    val sdf = SimpleDateFormat("h:mm a")
                    val time = sdf.format(date)
                    otherChatsViewHolder.other_chat_time_text_view.text = time
                }
            }

            // A date separator row shows only a day label. The label is computed from time_stamp
            // and the device clock at bind time, so it is recomputed whenever the row is rebound.
            EnumsMsg.DATE.type -> {
                val infoChatsViewHolder = holder as InfoChatsViewHolder
                if (DateUtils.isToday(currentChat.time_stamp)) {
                    infoChatsViewHolder.info_chat_msg_text_view.text = "Today"

                } else if (DateUtils.isToday(currentChat.time_stamp + DateUtils.DAY_IN_MILLIS)) {
                    // Adding one day and testing isToday is true when time_stamp lies on the
                    // calendar day before today.
                    infoChatsViewHolder.info_chat_msg_text_view.text = "Yesterday"
                } else {
                    val date = Date(currentChat.time_stamp)
                    // The pattern gives a two-digit day, the short month name in the default
                    // locale and a two-digit year, joined by hyphens.
                    val sdf = SimpleDateFormat("dd-MMM-yy")
                    val time = sdf.format(date)
                    infoChatsViewHolder.info_chat_msg_text_view.text = time
                }

            }
            // These three types all show msg as plain text in the info layout.
            EnumsMsg.INFO.type, EnumsMsg.VOICE_URL.type, EnumsMsg.SELF_DESTRUCT.type -> {
                val infoChatsViewHolder = holder as InfoChatsViewHolder
                infoChatsViewHolder.info_chat_msg_text_view.text = currentChat.msg
            }
            EnumsMsg.WARNING.type -> {
                val warningChatsViewHolder = holder as WarningChatsViewHolder
                warningChatsViewHolder.warning_chat_msg_text_view.text = currentChat.msg
            }
            EnumsMsg.IMAGE_URL.type -> {
                if (currentChat.isMine) {
                    val myImageViewHolder = holder as MyImageViewHolder
                    val date = Date(currentChat.time_stamp)
                    val sdf = SimpleDateFormat("h:mm a")
                    val time = sdf.format(date)
                    myImageViewHolder.image_time_text_view.text = time
                    // The spinner stays visible until send_index reaches 2; any other value,
                    // including 0, keeps it showing.
                    when (currentChat.send_index) {
                        2 -> {
                            myImageViewHolder.progress_bar.visibility = View.GONE
                        }
                        else -> {
                            myImageViewHolder.progress_bar.visibility = View.VISIBLE
                        }
                    }
                    val url = currentChat.image_url


                    // For own images, image_url is loaded as a local file path through File, and
                    // the listener leaves Glide's normal handling in place.
                    if (url != null) {
                        Glide.with(myImageViewHolder.itemView.context)
                            .load(File(url))
                            .listener(myImageRequestListener())
                            .into(myImageViewHolder.my_image_view)
                    } else {
                        // A recycled holder must not keep the previous row's picture.
                        Glide.with(myImageViewHolder.itemView.context).clear(myImageViewHolder.my_image_view)
                    }


                } else {
                    // For received images, image_url is passed to Glide as a string model rather
                    // than as a File.
                    val otherImageViewHolder = holder as OtherImageViewHolder
                    val date = Date(currentChat.time_stamp)
                    val sdf = SimpleDateFormat("h:mm a")
                    val time = sdf.format(date)
                    otherImageViewHolder.image_time_text_view.text = time

                    // The spinner is shown on every bind. otherImageRequestListener hides it once
                    // the load succeeds or fails, and a row without a URL hides it at once.
                    otherImageViewHolder.progress_bar.visibility = View.VISIBLE

                    val url = currentChat.image_url
                    if (url!= null) {
                        Glide.with(otherImageViewHolder.itemView.context)
                            .load(url)
                            .listener(otherImageRequestListener(otherImageViewHolder))
                            .into(otherImageViewHolder.other_image_view)
                    }else {
                        otherImageViewHolder.progress_bar.visibility = View.GONE
                    }

                }
            }
            // Every other type gets the info row from getItemViewType; a NEW_SESSION row is a
            // marker whose msg repeats the message, so it shows no text of its own.
            EnumsMsg.NEW_SESSION.type -> (holder as InfoChatsViewHolder).info_chat_msg_text_view.text = ""
            else -> (holder as InfoChatsViewHolder).info_chat_msg_text_view.text = currentChat.msg
        }
    }

    /**
     * Both callbacks return false, which tells Glide the event was not consumed, so Glide still
     * applies the result to the target itself.
     */
    private fun myImageRequestListener(): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean = false

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean = false
        }

    // Hides the progress bar once the received image has loaded or failed to load
    private fun otherImageRequestListener(otherImageViewHolder: OtherImageViewHolder): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            // Captures the holder given at bind time; returning false here and in onResourceReady
            // still lets Glide apply the result to the target.
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                otherImageViewHolder.progress_bar.visibility = View.GONE
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                otherImageViewHolder.progress_bar.visibility = View.GONE
                return false
            }
        }

    /**
     * Holder for own text messages. Clicks and context-menu requests look up the item by the
     * holder's adapterPosition at click time, so they reach the current Chats even after items
     * have shifted since the bind.
     */
    inner class ChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chat_msg_text_view: TextView = itemView.findViewById(R.id.chat_msg_text_view)
        val send_index_tick_image_view: ImageView =
            itemView.findViewById(R.id.send_index_tick_image_view)
        val chat_time_text_view: TextView = itemView.findViewById(R.id.chat_time_text_view)
        val tick_progress: ProgressBar = itemView.findViewById(R.id.tick_progress)

        init {
            itemView.setOnClickListener {
                // NO_POSITION is returned while the row is being removed or the adapter has
                // pending changes; the click is dropped in that case.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(getItem(position))
                }
            }
            // The context-menu listener runs on a long press and hands the menu to onItemLongClick
            // so the receiver can add items to it.
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemLongClick(getItem(position), menu)
                }
            }
        }
    }

    /**
     * Forwards clicks and context-menu requests in the same way as ChatsViewHolder, for received
     * text messages.
     */
    inner class OtherChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val other_chat_msg_text_view: TextView = itemView.findViewById(R.id.other_chat_msg_text_view)
        val other_chat_time_text_view: TextView = itemView.findViewById(R.id.other_chat_time_text_view)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(getItem(position))
                }
            }
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemLongClick(getItem(position), menu)
                }
            }

        }
    }

    /**
     * Holder for received images, shown in an ImageViewZoom, with the same click and context-menu
     * forwarding as the text holders.
     */
    inner class OtherImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image_time_text_view: TextView = itemView.findViewById(R.id.other_image_chat_time_text_view)
        val other_image_view: ImageViewZoom = itemView.findViewById(R.id.other_chat_msg_image_view)
        val progress_bar: ProgressBar = itemView.findViewById(R.id.other_chat_image_progress_bar)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(getItem(position))
                }
            }
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemLongClick(getItem(position), menu)
                }
            }
            other_image_view.setOnLongClickListener(null)

        }
    }

    /**
     * Holder for own images, wired up the same way as OtherImageViewHolder.
     */
    inner class MyImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image_time_text_view: TextView = itemView.findViewById(R.id.my_image_chat_time_text_view)
        val my_image_view: ImageViewZoom = itemView.findViewById(R.id.my_chat_msg_image_view)
        val progress_bar: ProgressBar = itemView.findViewById(R.id.my_chat_image_progress_bar)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(getItem(position))
                }
            }
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemLongClick(getItem(position), menu)
                }
            }
            my_image_view.setOnLongClickListener(null)
        }
    }

    /**
     * Info and date rows forward plain clicks only; they set no context-menu listener, so they
     * never call onItemLongClick.
     */
    inner class InfoChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val info_chat_msg_text_view: TextView = itemView.findViewById(R.id.info_chat_msg_text_view)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(getItem(position))
                }
            }
        }
    }

    /**
     * Warning rows also forward plain clicks only.
     */
    inner class WarningChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val warning_chat_msg_text_view: TextView = itemView.findViewById(R.id.warning_chat_msg_text_view)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(getItem(position))
                }
            }

        }
    }

    /**
     * onItemLongClick receives the ContextMenu being built, so items added to it appear in that
     * row's menu.
     */
    interface OnItemClickListener {
        fun onItemClick(chat: Chats)
        fun onItemLongClick(chat: Chats, menu: ContextMenu)
    }

    /**
     * Replaces any previous listener. Holders read the field at click time, so the new listener
     * also takes effect for rows that already exist.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Newest row in list order: null when the list is empty, otherwise getItem(itemCount - 1),
     * which is index 2 for three items.
     */
    val lastChat: Chats? get() {
        return if (itemCount == 0) null else getItem(itemCount - 1)
    }

    /**
     * Reads from the current list, so a position outside 0 until itemCount throws from the list
     * lookup.
     */
    fun getChat(position: Int): Chats {
        return getItem(position)
    }

    /**
     * Maps each item to a view type. MSG and IMAGE_URL split by isMine, WARNING gets its own
     * layout, and DATE, INFO, VOICE_URL, SELF_DESTRUCT and any unknown type share the info layout.
     * onBindViewHolder relies on this mapping for its casts.
     */
    override fun getItemViewType(position: Int): Int {
        val chats = getItem(position)
        return when (chats.type) {
            EnumsMsg.MSG.type -> {
                if (chats.isMine)
                    TYPE_MY_MESSAGE
                else
                    TYPE_OTHER_MESSAGE
            }
            EnumsMsg.DATE.type -> {
                TYPE_INFO_MESSAGE
            }
            EnumsMsg.INFO.type, EnumsMsg.VOICE_URL.type, EnumsMsg.SELF_DESTRUCT.type -> {
                TYPE_INFO_MESSAGE
            }
            EnumsMsg.IMAGE_URL.type -> {
                if (chats.isMine)
                    TYPE_MY_IMAGE
                else
                    TYPE_OTHER_IMAGE

            }
            EnumsMsg.WARNING.type -> {
                TYPE_WARNING_MESSAGE
            }
            else -> {
                TYPE_INFO_MESSAGE
            }
        }
    }
}
