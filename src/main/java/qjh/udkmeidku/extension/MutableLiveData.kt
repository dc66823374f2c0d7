package qjh.udkmeidku.extension

import androidx.lifecycle.MutableLiveData

/**
 * Appends [item] to the held list and re-posts it to observers.
 * The current value must be a non-null [ArrayList].
 */
fun <T> MutableLiveData<List<T>>.add(item: T) {
    val list = value as ArrayList<T>
    list.add(item)
    // Setting the same mutated instance still notifies observers; main thread only.
    value = list
}
