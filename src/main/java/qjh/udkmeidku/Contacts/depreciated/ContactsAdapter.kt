/*
 * Turns each row of a contacts Cursor into a contacts_item view for a list. newView inflates an
 * empty row, and bindView then fills it from the cursor's current position. It shows the username
 * with an "@" prefix and the name, and uses Glide to load the imageUrl column into the round
 * image. The cursor must have username, name and imageUrl columns, because getColumnIndexOrThrow
 * throws when a column is absent.
 */
package qjh.udkmeidku.Contacts.depreciated

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cursoradapter.widget.CursorAdapter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import qjh.udkmeidku.R

class ContactsAdapter(private val context: Context, c: Cursor?, flags: Int) :
        CursorAdapter(context, c, flags) {

    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View {
        // The item is inflated with attachToRoot false because the list attaches the row itself;
        // parent!! throws if no parent is given.
        return LayoutInflater.from(parent!!.context)
                .inflate(R.layout.contacts_item, parent, false)
    }

    private fun getString(cursor: Cursor, key: String): String? {
        return cursor.getString(cursor.getColumnIndexOrThrow(key))
    }

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        if (view != null) {
            val profile_image = view.findViewById<CircleImageView>(R.id.contacts_profile_image)
            val username = view.findViewById<TextView>(R.id.contacts_username)
            val name = view.findViewById<TextView>(R.id.contacts_name)
            if (cursor != null) {
                // A NULL username cell still shows, because string concatenation turns it into the
                // text "@null".
                username.text = "@" + getString(cursor, "username")
                name.text = getString(cursor, "name")
                if (context != null) {
                    val image_url = getString(cursor, "imageUrl")
                    Glide.with(context).load(image_url).into(profile_image)
                }
            }
        }
    }
}
