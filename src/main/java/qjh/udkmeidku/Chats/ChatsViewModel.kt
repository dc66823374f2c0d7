/*
 * AndroidViewModel for one conversation uid. init gets the shared database, builds a
 * ChatsRepository for that uid and exposes its LiveData of messages. delete, clear and both
 * updates launch in viewModelScope and return the Job, so they are cancelled when the ViewModel is
 * cleared. insert is suspend so the caller receives the new row id.
 */
package qjh.udkmeidku.Chats

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatsViewModel(application: Application, uid: String) : AndroidViewModel(application) {

    val allChats: LiveData<List<Chats>>
    private val repository: ChatsRepository

    /**
     * repository must be assigned before allChats, which reads from it. Both are vals set exactly
     * once here.
     */
    init {
        val chatsDao = ChatsRoomDatabase.getDatabase(application).chatsDao()
        repository  = ChatsRepository(chatDao = chatsDao, uid = uid)
        allChats = repository.allChats
    }

    suspend fun insert(c: Chats) : Long {
        return repository.insert(c)
    }

    fun delete(c: Chats): Job = viewModelScope.launch { repository.delete(c)}

    fun clear(uid: String): Job = viewModelScope.launch { repository.clear(uid)}

    fun update(send_index: Int, observer_id: Int, id: Long): Job = viewModelScope.launch { repository.update(send_index = send_index, observer_id = observer_id, id = id) }

    fun updateImage(send_index: Int, observer_id: Int, id: Long, url: String): Job = viewModelScope.launch { repository.updateImage(send_index = send_index, observer_id = observer_id, id = id, url = url) }

}
