/*
 * Holds one explore entry as read-only constructor values, plus a mutable school_info.
 */
package qjh.udkmeidku.Model

import com.google.firebase.Timestamp

class ExploreModel(
    val uid: String,
    val title: String,
    val description: String,
    val username: String,
    val is_contactable: Boolean,
    val tags: String?,
    val view_number: Int,
    val time_stamp: Timestamp,
    val email_extension: String,
    val image_url: String?,
    val campus_id: Int
) {
    /**
     * Starts empty, and callers set it after construction.
     */
    var school_info = ""
}
