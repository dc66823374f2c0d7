/*
 * Opens the shared contacts database, wraps its DAO in a repository and exposes the repository's
 * LiveData to the UI. insert and delete run in viewModelScope, which is cancelled when the
 * ViewModel is cleared, and each returns the launched Job.
 */
package qjh.udkmeidku.Contacts

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ContactsViewModel(application: Application): AndroidViewModel(application) {
    private val repository: ContactsRepository
    val allContacts: LiveData<List<Contacts>>

    init {
        val contactsDao = ContactsRoomDatabase.getDatabase(application).contactsDao()
        repository = ContactsRepository(contactsDao)
        allContacts = repository.allContacts
    }

    fun insert(c: Contacts) = viewModelScope.launch {
        repository.insert(c)
    }
    fun delete(c: Contacts) = viewModelScope.launch{
        repository.delete(c)
    }
}
