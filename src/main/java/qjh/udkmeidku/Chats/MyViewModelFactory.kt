/*
 * Factory that passes the Application and uid a ChatsViewModel needs; create ignores modelClass
 * and always returns a ChatsViewModel cast to T.
 */
package qjh.udkmeidku.Chats

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MyViewModelFactory(private val application: Application, private val uid: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return ChatsViewModel(application, uid) as T
    }
}
