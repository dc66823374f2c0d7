/*
 * Closes a Flashbar on tap by dismissing the instance the callback receives.
 */
package qjh.udkmeidku

import com.andrognito.flashbar.Flashbar

class DismissOnTapListener : Flashbar.OnTapListener {
    override fun onTap(flashbar: Flashbar) {
        flashbar.dismiss()
    }
}
