/*
 * Shows a list of Contacts as rows with the name, an "@" username, a blue name for admins, and
 * either a profile image loaded by Glide or a coloured circle with the name's initial. setContacts
 * replaces the whole list and redraws every row. A row click goes to the optional
 * OnItemClickListener. A long press opens a context menu whose "Delete" item passes that row's
 * contact to the delete callback. The holders read the adapter's current list at click time, so
 * they always index the list that setContacts last supplied.
 */
package qjh.udkmeidku.Contacts

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import de.hdodenhof.circleimageview.CircleImageView

import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.Utility

/**
 * Rows come only from setContacts; delete is called for a row, and it removes the Firestore records
 * once the user confirms.
 */
class ContactsListAdapter(context: Context,
                    val delete: (c:Contacts) -> Unit ) : RecyclerView.Adapter<ContactsListAdapter.ContactsViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    inner class ContactsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contacts_profile_image: CircleImageView = itemView.findViewById(R.id.contacts_profile_image)
        val contacts_default_profile_image : CircleImageView = itemView.findViewById(R.id.contacts_default_profile_image)
        val usernameTextView: TextView = itemView.findViewById(R.id.contacts_username)
        val nameTextView: TextView = itemView.findViewById(R.id.contacts_name)
        val profileTextView: TextView = itemView.findViewById(R.id.contacts_profile_label)

        // forwards item clicks to the listener
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while a row is being removed or has not been laid
                // out after notifyDataSetChanged. Indexing the list with -1 would throw.
                if (position != RecyclerView.NO_POSITION) {
                    // The listener is read when the click happens, so one set after the rows exist
                    // still works. While it is null, clicks do nothing.
                    listener?.onItemClick(contacts[position])
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(contacts: Contacts)
    }

    private var listener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Starts empty, so getItemCount is 0 and nothing binds until setContacts is called.
     */
    private var contacts = emptyList<Contacts>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val itemView = inflater.inflate(R.layout.contacts_item, parent, false)
        return ContactsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ContactsViewHolder, position: Int) {
        val current = contacts[position]

        holder.nameTextView.text=current.name
        // name[0] would throw on an empty name, so the initial is set only when there is at least
        // one character. "bob" gives "B".
        if(current.name!=""){
            holder.profileTextView.text = current.name[0].uppercaseChar().toString()
        }


        holder.usernameTextView.text = "@" + current.username

        // Both branches set a colour because holders are reused. Without the else, a row that last
        // showed an admin would stay blue.
        if(current.isAdmin){
            holder.nameTextView.setTextColor(Color.BLUE)
        }
        else{
            holder.nameTextView.setTextColor(Color.BLACK)
        }

        val image_url = current.image_url
        // Null and empty URLs both fall back to the initial circle. Only a non-empty URL goes to
        // Glide.
        if (image_url != null) {
            if(image_url != "") {
                // Made visible again because a reused holder may have been hidden by one of the
                // fallback branches.
                holder.contacts_profile_image.visibility = View.VISIBLE
                // Loads through the inflater's context, and the listener only reacts to the
                // result.
                Glide.with(inflater.context)
                    .load(image_url)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // On failure the circle colour comes from the name's first character
                            // ('a' for an empty name), and the initial label is shown behind the
                            // image view.
                            holder.contacts_default_profile_image.setCircleBackgroundColorResource(
                                Utility.getDefaultProfileImageColor(current.name.getOrElse(0) { 'a' })
                            )


                            holder.profileTextView.visibility = View.VISIBLE

                            return false // return false so Glide still updates the target
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Image loaded successfully
                            return false // return false so Glide still updates the target
                        }
                    })
                    .into(holder.contacts_profile_image)
            }
            else{
                // Hides the image view so the default circle and the initial label under it are
                // what the row shows.
                holder.contacts_profile_image.visibility = View.GONE
                holder.contacts_default_profile_image.setCircleBackgroundColorResource(
                    Utility.getDefaultProfileImageColor(current.name.getOrElse(0) { 'a' })
                )

                // This sets the raw first character, not uppercased as above; an empty name gives
                // an empty label.
                holder.profileTextView.text = current.name.take(1)
                holder.profileTextView.visibility = View.VISIBLE
            }
        } else {
            holder.contacts_profile_image.visibility = View.GONE
            holder.contacts_default_profile_image.setCircleBackgroundColorResource(
                Utility.getDefaultProfileImageColor(current.name.getOrElse(0) { 'a' })
            )

            holder.profileTextView.text = current.name.take(1)
            holder.profileTextView.visibility = View.VISIBLE
        }

        // Replaced on every bind. The lambda captures current, so Delete acts on the contact bound
        // to this row at that moment.
        holder.itemView.setOnCreateContextMenuListener { menu, _, _ ->
            val deleteContact = menu.add("Delete")
            deleteContact.setOnMenuItemClickListener {
                delete(current)
                true
            }
        }
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    internal fun setContacts(contacts: List<Contacts>) {
        this.contacts = contacts
        // Rebinds every row, since no finer change information is worked out.
        notifyDataSetChanged()
    }

    override fun getItemCount() = contacts.size
}
