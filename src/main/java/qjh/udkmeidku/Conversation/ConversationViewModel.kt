/*
 * Connects the conversation list to Room. init builds a ConversationRepository over the database's
 * conversationDao and exposes that repository's allConversations LiveData. Each of the four writes
 * is launched in viewModelScope, so it runs as a coroutine that is cancelled when the ViewModel is
 * cleared. Each write returns its Job, so a caller can join or cancel it.
 */
package qjh.udkmeidku.Conversation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the conversation list. repository is public so callers can read a single conversation
 * on their own thread.
 */
class ConversationViewModel(application: Application) : AndroidViewModel(application) {

    val allConversation: LiveData<List<Conversation>>
    val repository: ConversationRepository

    init {
        val conversationDao = ConversationRoomDatabase.getDatabase(application).conversationDao()
        repository = ConversationRepository(conversationDao)
        allConversation = repository.allConversations
    }

    fun insert(conversation: Conversation): Job = viewModelScope.launch { repository.insert(conversation) }

    fun delete(conversation: Conversation): Job = viewModelScope.launch { repository.delete(conversation) }

    fun resetNotification(uid: String): Job = viewModelScope.launch { repository.resetNotification(uid) }

    fun clearLatestMessage(uid: String): Job = viewModelScope.launch { repository.clearLatestMessage(uid) }
}
