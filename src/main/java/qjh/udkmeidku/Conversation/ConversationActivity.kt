/*
 * Shows the stored conversations in a vertical RecyclerView that updates itself. A
 * ConversationViewModel exposes the list as LiveData, and each emission goes to the adapter
 * through submitList. An ItemTouchHelper lets rows be swiped left or right, and each swipe answers
 * with a toast. PreferencesUtility.init runs before the list is set up.
 */
package qjh.udkmeidku.Conversation

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_conversation.*
import qjh.udkmeidku.R
import qjh.udkmeidku.Utility.PreferencesUtility

class ConversationActivity: AppCompatActivity() {

    private lateinit var conversationViewModel: ConversationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        PreferencesUtility.init(this)

        conversation_recyclerView.layoutManager = LinearLayoutManager(this)
        // This animator is replaced with null two lines below, so item changes are drawn without
        // animation.
        conversation_recyclerView.itemAnimator = DefaultItemAnimator()
        conversation_recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_ALWAYS
        conversation_recyclerView.itemAnimator = null
        val adapter = ConversationListAdapter()
        conversation_recyclerView.adapter = adapter
        // setHasFixedSize tells RecyclerView that content changes do not alter the list's own
        // size, so it can skip a layout pass of the whole view.
        conversation_recyclerView.setHasFixedSize(true)
        // ViewModelProviders scopes the ViewModel to this activity, so it lives through rotation;
        // onCreate then registers a new observer.
        conversationViewModel = ViewModelProviders.of(this).get(ConversationViewModel::class.java)
        // The observer is tied to this activity's lifecycle, and each emission hands a whole new
        // list to the adapter.
        conversationViewModel.allConversation.observe(this,
            Observer<List<Conversation>> { conversationList ->
                adapter.submitList(conversationList)
            })

        val itemTouchHelper = object :
            ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT.or(ItemTouchHelper.RIGHT)) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // A swipe only shows this toast and does not call any delete method of
                // ConversationDao.
                Toast.makeText(baseContext, "conversation Deleted!", Toast.LENGTH_SHORT).show()
            }
        }

        ItemTouchHelper(itemTouchHelper).attachToRecyclerView(conversation_recyclerView)
    }
}
