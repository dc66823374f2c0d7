package qjh.udkmeidku

import android.content.Context

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swiping a row to the right hands its position to actions. The list is then rebound, which
 * brings the swiped row back into place; nothing is removed.
 */
class MessageSwipeController(context: Context, private val actions: SwipeControllerActions) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        actions.showReplyUI(viewHolder.adapterPosition)
        // Rebinding every row detaches the swiped one, which ItemTouchHelper needs to reset it.
        // notifyItemChanged would keep it off screen, as the chat list has no item animator.
        (viewHolder.itemView.parent as RecyclerView).adapter?.notifyDataSetChanged()
    }
}
