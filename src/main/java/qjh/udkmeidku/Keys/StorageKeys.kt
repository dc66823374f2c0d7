/*
 * Holds two string constants for storage paths, kept apart from the Firestore key names.
 */
package qjh.udkmeidku.Keys

object StorageKeys {

    const val PROFILE_IMAGE = "PROFILE_IMAGE"
    const val images = "images"
}
