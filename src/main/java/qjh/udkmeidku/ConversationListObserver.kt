/*
 * Hands each list the observed source emits, null included, unchanged to the adapter's submitList.
 */
package qjh.udkmeidku

import androidx.lifecycle.Observer

import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationListAdapter

internal class ConversationListObserver(private val adapter: ConversationListAdapter) :
    Observer<List<Conversation>?> {
    override fun onChanged(list: List<Conversation>?) {
        adapter.submitList(list)
    }
}
